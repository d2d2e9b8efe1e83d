/*
 * Holds a mutable 3D point or vector of floats and does vector math on it, either in place or into
 * new instances: length, normalization, dot and cross products, rotation about each axis in
 * degrees, a quaternion rotation, conversion from integer server coordinates and snapping to a
 * fractional grid. Every constructor is private, so callers get instances from the static make
 * factories, which build an empty vertex and then call set. The set, move, rotate, normalize and
 * snapToGrid methods change this vertex, while add, subtract, multiply and crossProduct return a
 * new one.
 */
package com.belratix.dolphin.drive.geometry;

public class Vertex {    
    /**
     * setWithServerPoint divides x and z by this, so a server x of 240 becomes 2.0.
     */
    public static final int kServerPointToGamePointRatio = 120;
    /**
     * Default denominator for snapToGrid(), which gives half-unit steps.
     */
    public static final int kGamePointDenominator = 2;
    
    public float x;
    public float y;
    public float z;
    
    public static Vertex make() {
    	return new Vertex();
    }
    
    public static Vertex make(float x, float y, float z) {
    	Vertex vertex = Vertex.make();
    	vertex.set(x, y, z);
    	return vertex;
    } 
    
    /**
     * other must be non-null, because set reads its fields directly.
     */
    public static Vertex make(Vertex other) {
    	Vertex vertex = Vertex.make();
    	vertex.set(other);
    	return vertex;
    }
    
    private Vertex() {}

    private Vertex(Vertex other) {
        if (other != null) {
            this.x = other.x;
            this.y = other.y;
            this.z = other.z;
        }
    }
    
    private Vertex(float x_, float y_, float z_) {
        this.x = x_;
        this.y = y_;
        this.z = z_;
    }
    
    public final void reset() {
        this.x = 0.0f;
        this.y = 0.0f;
        this.z = 0.0f;
    }
    
    /**
     * Compares components with float ==, so NaN components never match while 0.0f and -0.0f do;
     * the Vertex parameter makes this an overload of Object.equals, not an override.
     */
    public final boolean equals(Vertex other) {
        return other == this || (other != null && other.x == x && other.y == y && other.z == z);
    }

    public final void set(Vertex other) {
        if (this != other) {
            this.x = other.x;
            this.y = other.y;
            this.z = other.z;
        }
    }
    
    public final void set(float x_, float y_, float z_) {
        this.x = x_;
        this.y = y_;
        this.z = z_;
    }
    
    /**
     * Same as set, but returns this so that calls can be chained.
     */
    public final Vertex setAndReturn(float x_, float y_, float z_) {
        this.x = x_;
        this.y = y_;
        this.z = z_;
        return this;
    }
    
    public final float distance(Vertex v) { return (float)(Math.sqrt( (this.x-v.x)*(this.x-v.x) + (this.y-v.y)*(this.y-v.y) + (this.z-v.z)*(this.z-v.z) )); }
    public final float getLength() { return (float)(Math.sqrt(this.x*this.x + this.y*this.y + this.z*this.z)); }
    /**
     * Scales the vector to length l by normalizing first; a zero vector stays zero because
     * normalize leaves it unchanged.
     */
    public final void setLength(float l) { normalize(); this.x *= l; this.y *= l; this.z *= l; }
    
    public final void normalize() {        
        float length = getLength();        
        // A zero-length vector is left as is rather than divided by zero.
        if (length != 0) {
            this.x /= length;
            this.y /= length;
            this.z /= length;
        }
    }
    
    public final float dotProduct(Vertex v) { return this.x*v.x + this.y*v.y + this.z*v.z; }
    
    /**
     * e.g. (1,0,0) crossed with (0,1,0) gives (0,0,1).
     */
    public final Vertex crossProduct(Vertex v) {    
        Vertex resVector = Vertex.make();     
        resVector.x = y * v.z - z * v.y;     
        resVector.y = z * v.x - x * v.z;     
        resVector.z = x * v.y - y * v.x;
        return resVector;     
    }
    
    public final void move(float mx, float my, float mz) { this.x += mx; this.y += my; this.z += mz; }
    
    /**
     * Angles are in degrees and are converted to radians; y1 and z1 are both computed from the old
     * y and z before either is stored. e.g. rotateX(90) turns (0,1,0) into about (0,0,1).
     */
    public final void rotateX(float a) {     
        float angle = a * (float)(Math.PI/180);     
        float y1 = y * (float)Math.cos(angle) - z * (float)Math.sin(angle);     
        float z1 = y * (float)Math.sin(angle) + z * (float)Math.cos(angle);     
        y = y1; 
        z = z1; 
    }
    
    /**
     * e.g. rotateY(90) turns (1,0,0) into about (0,0,-1); both temporaries use the old x and z.
     */
    public final void rotateY(float a) {     
        float angle = a * (float)(Math.PI/180);     
        float x1 = x * (float)Math.cos(angle) + z * (float)Math.sin(angle);
        float z1 = z * (float)Math.cos(angle) - x * (float)Math.sin(angle);     
        x = x1; 
        z = z1; 
    }
    
    /**
     * e.g. rotateZ(90) turns (1,0,0) into about (0,1,0).
     */
    public final void rotateZ(float a) {     
        float angle = a * (float)(Math.PI/180);
        float x1 = x * (float)Math.cos(angle) - y * (float)Math.sin(angle);     
        float y1 = y * (float)Math.cos(angle) + x * (float)Math.sin(angle);     
        x = x1; 
        y = y1;  
    }
    
    /**
     * Returns the angle in radians as acos of the dot product over the product of the lengths. A
     * zero-length vector gives 0/0, and rounding can push the ratio past ±1; acos returns NaN in
     * both cases, and that NaN is turned into 0.
     */
    final float angle3DBetweenUsAnd(Vertex v) {
        float dotProduct = dotProduct(v);
        float invVectorsMagnitude = getLength()*v.getLength();
        float angle = (float)Math.acos(dotProduct/invVectorsMagnitude);
        if (Float.isNaN(angle)) {
            angle = 0.0f;
        }
        return angle;
    }
    
    /**
     * Same formula as angle3DBetweenUsAnd, but a NaN from acos is returned as is.
     */
    final float angle2DBetweenUsAnd(Vertex v) {
        float dotProduct = dotProduct(v);
        float invVectorsMagnitude = getLength()*v.getLength();
        return (float)(Math.acos(dotProduct/invVectorsMagnitude));
    }
    
    /**
     * Places the point on the y = 0 plane; e.g. server point (600, -240) gives (5.0, 0.0, -2.0).
     */
    public static Vertex serverPointToVertex(int x, int z) {
        Vertex vertex = Vertex.make();
        vertex.setWithServerPoint(x, 0.0f, z);
        return vertex;
    }
    /**
     * Only x and z are scaled; y is stored unchanged.
     */
    public final void setWithServerPoint(float x, float y, float z) { this.x=x/(float)kServerPointToGamePointRatio;this.y=y;this.z=z/(float)kServerPointToGamePointRatio; }    
    
    public final void snapToGrid() { snapToGrid(kGamePointDenominator,kGamePointDenominator); }    
    
    /**
     * Rounds x and z down to multiples of 1/xD and 1/zD and leaves y alone; a denominator of zero
     * or less does nothing.
     */
    public final void snapToGrid(int xD, int zD) {
        if (xD <= 0 || zD <= 0)
            return;
        
        // For non-negative values the int cast truncates, which equals floor, but negative values
        // need Math.floor to round down. With the default of 2, x = 1.7 gives 3.4 → 3 → 1.5 and x
        // = -1.2 gives -2.4 → -3 → -1.5.
        if (this.x >= 0)
            this.x = (float)((int)(this.x*xD))/(float)xD;
        else    
            this.x = (float)((int)Math.floor(this.x*xD))/(float)xD;      
        
        // Same rounding rule for z.
        if (this.z >= 0)
            this.z = (float)((int)(this.z*zD))/(float)zD;
        else
            this.z = (float)Math.floor(this.z*zD)/(float)zD;
    }
    
    // XYZ rotation
    public final void rotateQ(float ax, float ay, float az) {
        // Builds a quaternion from the normalized direction with a last component of 0 and
        // multiplies it by one quaternion per row of values, in X, Y, Z order. The normalized
        // product is turned into a matrix, and matrix entries 0-2, 4-6 and 8-10 are then applied
        // to the original, unnormalized components.
        Vertex copyV = Vertex.make(this);
        copyV.normalize();
        
        Quaternion oq = new Quaternion();
        oq.create(copyV.x, copyV.y, copyV.z, 0);
        
        Quaternion q[] = new Quaternion[3];
        float values[][] = {{1,0,0,-ax},{0,1,0,-ay},{0,0,1,-az}}; //the minus is for the angle
        for (int i=0;i<q.length;++i)
        {
            q[i] = new Quaternion(values[i]);
        }
        
        Quaternion temp = new Quaternion();
        temp.multiply(oq, q[0]);
        temp.multiply(temp, q[1]);
        temp.multiply(temp, q[2]);
        temp.normalize();
        Matrix4x4 m = temp.createMatrix();
        
        // Results go into r first so that every output component reads the old x, y and z.
        Vertex r = Vertex.make();
        r.x = x * m.data[0] + y * m.data[4] + z * m.data[8];
        r.y = x * m.data[1] + y * m.data[5] + z * m.data[9];
        r.z = x * m.data[2] + y * m.data[6] + z * m.data[10];
        
        this.x = r.x;
        this.y = r.y;
        this.z = r.z;
    }
    
    /**
     * subtract, add and multiply return new vertices and leave this one unchanged.
     */
    public final Vertex subtract(Vertex other) {
    	return Vertex.make(this.x - other.x, this.y - other.y, this.z - other.z);
    }
    
    public final Vertex add(Vertex other) {
    	return Vertex.make(this.x + other.x, this.y + other.y, this.z + other.z);
    }
    
    public final Vertex multiply(float f) {
    	return Vertex.make(this.x * f, this.y * f, this.z * f);
    }
    
    @Override
    public String toString() {
        return "(" + x + "," + y + "," + z + ")";
    }
}
