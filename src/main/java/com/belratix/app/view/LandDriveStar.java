/*
 * Builds and owns the fixed scenery around the board: a land model with a wider textured ground
 * border, lamp post billboards along two board edges and a street line, and car billboards in two
 * parking areas and a patterned car park. Sizes come from the current board's width and height
 * divided by 120. Both landPrimitive() and decorPrimitives() build their primitives lazily on
 * first call, the constructor calls them at once, and dealloc releases everything this object
 * created.
 */
package com.belratix.app.view;

import com.belratix.app.model.Board;
import com.belratix.app.model.Land;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.GLWrapper;
import com.belratix.dolphin.drive.ModelPrimitive;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.List;

public class LandDriveStar extends DriveStar
{
    private ModelPrimitive landPrimitive;
    private ModelPrimitive groundPrimitive;
    private List<BillboardPrimitive> decorPrimitives;
    private Land land;

    public LandDriveStar(Land model)
    {
        super(model);
        this.landPrimitive = null;
        this.groundPrimitive = null;

        // Set the background clear color
        if (null != GLWrapper.gl )
        {
            // The clear color is only set when a GL handle already exists, as an opaque dark gray.
            GLWrapper.gl.glClearColor(0.2f, 0.2f, 0.2f, 1.0f);
        }

        this.land = model;
        // These calls build the primitives now; their return values are not needed here.
        this.landPrimitive();
        this.decorPrimitives();
        this.setPosition(Vertex.make(0, 0, 0));
    }

    public Land land()
    {
        return land;
    }

    @Override
    public void dealloc()
    {
        if (landPrimitive != null)
        {
            landPrimitive.dealloc();
            // Nulling the model primitives lets a later landPrimitive() call rebuild both of them.
            landPrimitive = null;
        }
        if (groundPrimitive != null)
        {
            groundPrimitive.dealloc();
            groundPrimitive = null;
        }
        if (this.decorPrimitives != null)
        {
            for( BillboardPrimitive b : decorPrimitives)
            {
                b.dealloc();
            }
            // The list is cleared but left non-null, so a later decorPrimitives() call will not
            // rebuild the lamps and cars.
            this.decorPrimitives.clear();
        }
    }

    public ModelPrimitive landPrimitive()
    {
        if (null == this.landPrimitive)
        {
            // The ground model is created inside the same null check, so it is built only together
            // with the land model.
            landPrimitive = new ModelPrimitive("land.obj");
            landPrimitive.setOwner(this);
            Vertex pos = Vertex.make(-5.84f, -0.01f, -5.84f);
            float scale = 47.0f;
            landPrimitive.setScale( scale );
            landPrimitive.setPosition(pos);
            landPrimitive.setTextureFile("land.s8i");

            // Ground texture
            groundPrimitive = new ModelPrimitive("ground.obj");
            groundPrimitive.setOwner(this);
            int border = 40;
            // With a border of 40 the ground sits at (19, -0.03, 19) with a texture scale of 5,
            // 0.02 below the land model's height.
            groundPrimitive.setPosition(Vertex.make(border / 2.0f - 1, -0.03f, border / 2.0f - 1));
            groundPrimitive.setTextureScale(border / 8.0f);
            groundPrimitive.setScale(border);
            groundPrimitive.setTextureFile("borderloop.s8i");
        }
        return this.landPrimitive;
    }

    private BillboardPrimitive createLamp( float x, float y, float x_offset, float y_offset, int angle )
    {
        BillboardPrimitive lamp = new BillboardPrimitive(this);
        lamp.setPosition(Vertex.make(x, 0.4f, y));
        lamp.setOffset(Vertex.make(x_offset, 0.4f, y_offset));
        lamp.width = 1.0f;
        lamp.height = 2.0f;
        // Only angles 0 to 3 choose a texture; any other value leaves the lamp without one.
        switch( angle )
        {
        case 0:
            lamp.setTextureFile("lamppost3.s8i");
            break;
        case 1:
            lamp.setTextureFile("lamppost2.s8i");
            break;
        case 2:
            lamp.setTextureFile("lamppost1.s8i");
            break;
        case 3:
            lamp.setTextureFile("lamppost.s8i");
            break;
        }
        return lamp;
    }

    private void addCarDecoration( Vertex p, int direction )
    {
        BillboardPrimitive car = new BillboardPrimitive(this);
        car.setPosition(Vertex.make(p.x, 0.00f, p.z));
        car.setOffset(Vertex.make(-.57f, 0.00f, -.57f));
        car.width = 8.0f;
        car.height = 8.0f;
        // As with lamps, a direction outside 0 to 3 sets no texture.
        switch( direction )
        {
        case 0:
            car.setTextureFile( "cars.s8i" );
            break;
        case 1:
            car.setTextureFile("cars3.s8i");
            break;
        case 2:
            car.setTextureFile("cars2.s8i");
            break;
        case 3:
            car.setTextureFile("cars4.s8i");
            break;
        }
        decorPrimitives.add(car);
    }

    public List<BillboardPrimitive> decorPrimitives()
    {
        // Integer division by 120; a board 2400 wide gives a border of 20.
        int border  = Board.currentBoard().width / 120;
        int borderY = Board.currentBoard().height / 120;

        if (null == this.decorPrimitives)
        {
            decorPrimitives = new ArrayList<BillboardPrimitive>();
            float sep = 1.5f;
            int d = 4;
            // With borderY 20 the loop runs while y is below 34, placing lamps at y 20, 24, 28 and
            // 32 along x = -1.
            for (int y = borderY; y < borderY * sep + d; y += d)
            {
                // The lamps and cars are built only once, when the list is first needed.
                this.decorPrimitives.add(createLamp(-1, y, -0.7f, -0.7f, 1));
            }
            for (int x = border; x < border * sep + d; x += d)
            {
                this.decorPrimitives.add(createLamp(x, -1, -0.7f, -0.7f, 0));
            }
            // The street lamps run from 0; with borderY 20 they stop below 34, giving nine lamps
            // at y 0 to 32.
            int street = -11;
            for (int y = 0; y < borderY * sep + d; y += 4)
            {
                this.decorPrimitives.add(createLamp(street, y, 0.6f, 0.6f, 3));
            }
            for (int x = 0; x < border * sep + d; x += 4)
            {
                this.decorPrimitives.add(createLamp(x, street, 0.6f, 0.6f, 2));
            }

            // Parking lot cars
            int startX = border + 9;
            // With border 20 the x range is 29 to below 40 in steps of 12, so one column; y takes
            // 3 and 13.
            int endX = border * 2;
            for (int y = 3; y < borderY; y += 10)
            {
                for (int x = startX; x < endX; x += 12)
                {
                    // Math.random()*100 % 2 lies in [0, 2), so the cast yields direction 0 or 1;
                    // the second area adds 2 for 2 or 3.
                    addCarDecoration(Vertex.make(x + .2f, 0.00f, y + .2f), (int)( (Math.random()*100) % 2 ));
                }
            }

            startX = 3;
            endX = border;
            for (int x = startX; x < endX; x += 10 )
            {
                for (int y = borderY + 9; y < borderY * 2; y += 12)
                {
                    addCarDecoration( Vertex.make(x + .2f, 0.00f, y + .2f), (int)( (Math.random()*100) % 2 ) + 2);
                }
            }

            // The pattern has a single set entry, so a car is placed at every point where x and y
            // are both multiples of 4.
            int w = border * 2;
            int h = borderY * 2;

            int[] pattern =
            {1,0,0,0,
             0,0,0,0,
             0,0,0,0,
             0,0,0,0};

            int pattern_height = 4;
            int pattern_width = 4;

            // Boundaries for car park.
            int min_x = border + 6;
            int min_y = borderY + 6;

            for (int x = 0; x < w; ++x)
            {
                int bit_x = x % pattern_width;
                for (int y = 0; y < h; ++y)
                {
                    int bit_y = y % pattern_height;
                    // With border 20 the limits are 26, so cars land at x and y of 28, 32 and 36,
                    // nine cars in all.
                    if (pattern[bit_x + bit_y*pattern_width] != 0)
                    {
                        // stay outside the car park boundaries
                        if (x <= min_x || y <= min_y)
                        {
                            continue;
                        }
                        BillboardPrimitive car = new BillboardPrimitive(this);
                        car.setPosition(Vertex.make(x, 0.00f, y));
                        car.setOffset(Vertex.make(-.57f, 0.00f, -.57f));
                        car.width = 8.0f;
                        car.height = 8.0f;
                        car.setTextureFile("cars.s8i");
                        decorPrimitives.add(car);
                    }
                }
            }
        }

        // Later calls return the same list without rebuilding it.
        return this.decorPrimitives;
    }
}
