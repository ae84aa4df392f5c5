/*
 * Mutable float 3D vector with in-place add and set.
 */
package ralrarex.android.math;

public final class Vector3{
	public float z=0f,
		         y=0f,
		         x=0f;

	public Vector3() {}

	/**
	 * This form fills x and z only, so new Vector3(3, 5) gives x=3, y=0, z=5.
	 */
	public Vector3(float _x, float _z) {
		set(_x, 0, _z);
	}
	
	public Vector3(Vector3 _v) {
		set(_v);
	}
	
	public final void add(float _x, float _y, float _z) {
		x += _x;
		y += _y;
		z += _z;
	}
	
	public final void add(Vector3 _v) {
		add(_v.x, _v.y, _v.z);
	}

	public final void set(float _x, float _y, float _z) {
		x = _x;
		y = _y;
		z = _z;
	}
	
	public final void set(Vector3 _v) {
		set(_v.x, _v.y, _v.z);
	}
}
