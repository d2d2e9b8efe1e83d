/*
 * Holds an optional reference to an owning DriveStar, set by constructor or setOwner; ownerRelease
 * and dealloc only clear it.
 */
package com.belratix.dolphin.drive;

public class Primitive 
{
	public DriveStar owner = null;

	public Primitive() { }

	public Primitive(DriveStar newOwner)
	{
		owner = newOwner;
	};
    
    public void setOwner(DriveStar newOwner)
    {
        owner = newOwner;
    }
    
	public void ownerRelease()
	{
		owner = null;
	}
    
    public void dealloc()
    {
        ownerRelease();
     }
};
