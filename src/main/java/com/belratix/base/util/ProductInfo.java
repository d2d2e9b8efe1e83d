/*
 * Holds a product's id, point count, normal and final price and discount percentage, and prints
 * them on one line through toString.
 */
package com.belratix.base.util;

public class ProductInfo 
{
	public	String 	id;
	public	int 	points;
	public	float 	normalPrice;
	public	int 	discount;
	public	float 	price;
	
	@Override
	public String toString() 
	{
		return String.format("%s (%d for $%f -%d%% = $%f)", id, points, normalPrice, discount, price);		
	}
}
