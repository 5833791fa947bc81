/*
 * Mutable integer 3D vector whose scaling, length and cross-product math goes through Utility's
 * fixed-point helpers. Most operations overwrite this instance and also accept it as an operand.
 * It serializes as three ints.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Vector3i
{
	public int x, y, z;

	public Vector3i()
	{
	}

	public Vector3i(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public Vector3i(final Vector3i vector)
	{
		this.copyFrom(vector);
	}
	
	public final void copyFrom( final Vector3i vector )
	{
		this.x = vector.x;
		this.y = vector.y;
		this.z = vector.z;
	}

	public final void set(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public final void reset()
	{
		this.x = 0;
		this.y = 0;
		this.z = 0;
	}
	
	/**
	 * Scales the vector to unit length in place and returns its original length. Signs are removed
	 * so the shift loops compare magnitudes, and scale counts the shifts so the measured length
	 * can be shifted back. For example, (16,0,0) is shifted up 12 times, scale ends at -12, and
	 * the length is returned shifted right by 12. A zero vector is left unchanged and 0 is
	 * returned.
	 */
	public final int normalize()
	{
		final int sx = (x < 0) ? -1 : 1;
		final int sy = (y < 0) ? -1 : 1;
		final int sz = (z < 0) ? -1 : 1;
			
		if ((x | y | z) == 0)
			return 0;
			
		x *= sx;
		y *= sy;
		z *= sz;
		
		int scale = 0;
		
		// Shift down until no component
		// is greater than two.
		while (x > 131072 || y > 131072 || z > 131072)
		{
			x >>= 1;
			y >>= 1;
			z >>= 1;
			
			scale++;
		}
		
		// ... and up until at least one reaches one.
		while (x < 65536 && y < 65536 && z < 65536)
		{
			x <<= 1;
			y <<= 1;
			z <<= 1;
			
			scale--;
		}
		
		// Signs are restored before the multiply by inv, so the normalized components keep their
		// original directions.
		x *= sx;
		y *= sy;
		z *= sz;
		
		final int length = Utility.fixedLength3(x, y, z);
		final int inv = Utility.fixedReciprocal(length);
		
		x = Utility.fixedMul(x, inv);
		y = Utility.fixedMul(y, inv);
		z = Utility.fixedMul(z, inv);
		
		if (scale < 0)
			return length >> -scale;
		else
			return length << scale;
	}
	
	public final void scaleBy(final int scalar)
	{
		this.setScaled(this, scalar);
	}
	
	/**
	 * vector may be this, because each component is read just before its own write.
	 */
	public final void setScaled(final Vector3i vector, final int scalar)
	{
		x = Utility.fixedMul(vector.x, scalar);
		y = Utility.fixedMul(vector.y, scalar);
		z = Utility.fixedMul(vector.z, scalar);
	}
	
	/**
	 * The length of the vector, the same value as fixedLength3.
	 */
	public final int length()
	{
		return Utility.fixedLength3(x, y, z);
	}
	
	public final int squaredLength()
	{
		return (int)Utility.squaredLength3(x, y, z);
	}
	
	/**
	 * The true length in the x-z plane; y is ignored.
	 */
	public final int flatLength()
	{
		return Utility.fixedLength2(x, z);
	}
	
	public final void addScaled(final Vector3i vector, final int scalar)
	{
		x += Utility.fixedMul(vector.x, scalar);
		y += Utility.fixedMul(vector.y, scalar);
		z += Utility.fixedMul(vector.z, scalar);
	}
	
	public final void add(final Vector3i vector)
	{
		this.setSum(this, vector);
	}
	
	public final void setSum(final Vector3i one, final Vector3i two)
	{
		x = one.x + two.x;
		y = one.y + two.y;
		z = one.z + two.z;		
	}
	
	public final void setDifference(final Vector3i one, final Vector3i two)
	{
		x = one.x - two.x;
		y = one.y - two.y;
		z = one.z - two.z;
	}
	
	public final void subtract(final Vector3i vector)
	{
		x -= vector.x;
		y -= vector.y;
		z -= vector.z;
	}
	
	/**
	 * Components are copied to locals first, so one or two may be this without inputs being
	 * overwritten partway through the computation.
	 */
	public final void setCross(final Vector3i one, final Vector3i two)
	{
		int ix, iy, iz;
		int jx, jy, jz;
		ix = one.x;
		iy = one.y;
		iz = one.z;
		jx = two.x;
		jy = two.y;
		jz = two.z;	
		
		this.x = Utility.fixedMul(iy, jz) - Utility.fixedMul(iz, jy);
		this.y = Utility.fixedMul(iz, jx) - Utility.fixedMul(ix, jz);
		this.z = Utility.fixedMul(ix, jy) - Utility.fixedMul(iy, jx);		
	}
	
	/**
	 * Any index other than 0 or 1 yields z.
	 */
	public final int getComponent(int index)
	{
		return ((index == 0) ? x : ((index == 1) ? y : z));
	}
	
	/**
	 * Reads x, y and z in the same order writeTo writes them, as big-endian ints.
	 */
	public final void readFrom( final DataInputStream stream )
		throws IOException
	{
		this.x = stream.readInt();
		this.y = stream.readInt();
		this.z = stream.readInt();
	}
	
	public final void writeTo( final DataOutputStream stream )
		throws IOException
	{
		stream.writeInt( this.x );
		stream.writeInt( this.y );
		stream.writeInt( this.z );
	}
}
