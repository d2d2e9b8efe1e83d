package com.belratix.dolphin.drive;

import android.graphics.Bitmap;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class DriveEngine {
    
    public static DriveScene currentScene = DriveScene.instance();
    
    static void orientedCopy (int[] srcBuffer, int[] destBuffer, int x, int y, int srcWidth, int srcHeight, int orientation) {
        // Source is read row-major with srcWidth columns. The transposed and flipped cases write
        // with a row length of srcHeight, so destBuffer must hold srcWidth * srcHeight entries.
        int srcIndex = ( y * srcWidth ) + x;
        int destIndex;
        
        // 2: horizontal mirror, 1: vertical mirror, 3: flipped, otherwise transposed
        if ( orientation == 2 )
            destIndex = ( y * srcWidth ) + ( (srcWidth - 1) - x );
            
        else if ( orientation == 1 )
            destIndex = ( ( srcHeight - 1 - y ) * srcWidth ) + x;
            
        else if ( orientation == 3 )
            destIndex = ( ( srcWidth - 1 - x ) * srcHeight ) + ( srcHeight - 1 - y );
        
        else
            destIndex =  ( x * srcHeight  ) + y;
        
        destBuffer[destIndex] = srcBuffer[srcIndex];
    }
    
    /**
     * Sets the initial OpenGL state, with the blending mode set to normal
     * for drawing sprites
     */
    public static void setupInitialOpenGLState() {
        GLWrapper.gl.glDisable (GL10.GL_BLEND);
        GLWrapper.gl.glDisable (GL10.GL_ALPHA_TEST);
        GLWrapper.gl.glDisable (GL10.GL_LIGHTING);
        GLWrapper.gl.glDisable (GL10.GL_FOG);
        GLWrapper.gl.glEnable (GL10.GL_CULL_FACE);
        GLWrapper.gl.glEnable (GL10.GL_DEPTH_TEST);
        GLWrapper.gl.glDepthMask (true);
        GLWrapper.gl.glEnable (GL10.GL_TEXTURE_2D);
        GLWrapper.gl.glBlendFunc (GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        
        GLWrapper.gl.glEnableClientState (GL10.GL_VERTEX_ARRAY);
        GLWrapper.gl.glEnableClientState (GL10.GL_TEXTURE_COORD_ARRAY);
        GLWrapper.gl.glEnableClientState (GL10.GL_COLOR_ARRAY);
        GLWrapper.gl.glDisableClientState (GL10.GL_NORMAL_ARRAY);
    }
    
    public DriveEngine() {
        setupInitialOpenGLState();
    }
    
    public static Cell selectAtScreenPoint(CGPoint point) {
      
        Cell cell = currentScene.selectAtScreenPoint(point);

        // Scene picking failed, so fall back to the board cell under the touch point, preferring
        // the cell held by the cursor.
        if (cell == null) {  

            Vertex touchedPoint = currentScene.worldPointFromScreenPoint(point);
            Cell attachedCell = Cursor.instance().getAttachedCell();
            if (attachedCell != null && touchedPoint.equals(attachedCell.getPoint())) {
               cell = attachedCell;
            }

            if (cell == null) {
                cell = Board.currentBoard().getCell(touchedPoint);
                if (cell != null) {
                  Item headItem = cell.getItem();
                  // A cell whose top item is virtual does not count as selectable.
                  if (headItem != null && headItem.isVirtual()) {
                     cell = null;
                  }
                }
            }
        }

        if (AppConfig.ACTION_LOGGING) Log.d( AppConfig.LOG_TAG, "DriveEngine.selectAtScreenPoint(" + point + ") - " + cell );
        return cell;
    }

    /**
     * Takes a screenshot and returns the image in ARGB8888 format.
     * The orientation is not applied.
     */
    public static Bitmap takeScreenShotGivenOrientation (int orientation) {
        float uiScale = 1.0F;
        
        int x = 0, y = 0;
        // With uiScale at 1 this is the full native screen size.
        int srcWidth = (int)( ScreenMetrics.nativeWidth * uiScale );
        int srcHeight = (int)( ScreenMetrics.nativeHeight * uiScale );
        
        // Do this separately so we don't alloc if not necessary.
        int size = srcWidth * srcHeight;
        
        // A zero-sized screen skips the allocation and returns null.
        if ( size != 0 ) {
            // Possible OOM's if we do an allocation for these buffers.
            int[] srcBuffer;
            int[] destBuffer;
            
            // On OOM, no screenshot is returned.
            try {
                srcBuffer = new int[ size ];
                destBuffer = new int[ size ];
            } catch ( OutOfMemoryError ex ) {
                Log.e( AppConfig.LOG_TAG, "OutOfMemoryError in DriveEngine.takeScreenShotGivenOrientation while creating buffers for screenshot." );
                return null;
            }
            
            IntBuffer buffer = IntBuffer.wrap(srcBuffer);
            // Reads the whole framebuffer from the bottom-left corner; it must run on the GL
            // thread with a current context.
            GLWrapper.gl.glReadPixels( 0, 0, srcWidth, srcHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer );
                        
            // Translates the raw OpenGL RGBA data into ARGB8888 Bitmap data.
            for ( y = 0; y < srcHeight; y++ ) {
                for ( x = 0; x < srcWidth; x++ ) {
                    // Process the image a pixel at a time.
                    int pix = srcBuffer[ ( y * srcWidth ) + x ];
                
                    // The red and blue channels are swapped relative to the Bitmap format.
                    int pb = ( pix >> 16 ) & 0xFF;
                    // The GL bytes read as a little-endian int come out as ABGR. Swapping bits 0-7
                    // and 16-23 gives ARGB, e.g. 0xFF0000FF becomes 0xFFFF0000 (red).
                    int pr = ( pix << 16 ) & 0x00FF0000;
                    
                    // Where the swapping of the blue and red channels occurs.
                    int pf = ( ( pix & 0xFF00FF00 ) | pr | pb );
                    
                    // Puts all of the swapped pixels in the appropriate buffer position.
                    // Inverts the Y axis.
                    destBuffer[ ( ( ( srcHeight - y ) - 1 ) * srcWidth ) + x ] = pf;
                }
            }
            
            // Creates an ARGB8888 bitmap.
            Bitmap picture;
                        
            int destWidth = srcWidth;
            int destHeight = srcHeight;
            
            picture = Bitmap.createBitmap( destBuffer, destWidth, destHeight, Bitmap.Config.ARGB_8888 );
                        
            // Hints the VM to free the two large int buffers right away.
            System.gc();
            
            return picture;
        }
        else {
            return null;
        }
    }

    public static void billboard(CGPoint size, Vertex point, float angle, Quad quad) {
        currentScene.billboard(size, point, angle, quad);
    }

    public static void setupNextFrame(double secondsPassed) {
        currentScene.setupNextFrame(secondsPassed);
    }
    
    public static void drawFrame(double secondsPassed) {
        currentScene.drawFrame(secondsPassed);
    }
}
