/*
 * Wraps a pixel buffer as an OpenGL ES texture that is loaded on first use and drawn as textured
 * quads. use() is the hub: when texID is 0 it decodes S8i16 pixels from a bundled resource, a file
 * or a fallback image. sendImageToGraphicsCard then generates a name, sets wrap and filter
 * parameters and calls updateGraphicsCardImage, which uploads in a format chosen from color_type
 * and header.bpp. Each draw method calls use() and submits four vertices as a triangle strip,
 * either in 2D from the header size or in 3D around a centre point. The free methods clear texID
 * and the local pixels, so the next use() reloads; the camera-facing draw reuses static direct
 * buffers shared by every instance.
 */
package com.belratix.dolphin.drive.images;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.GLWrapper;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Texture extends PixelBuffer {

    /**
     * Values for color_type: COLOR_16_BIT uploads packed 16-bit pixels, while any other value,
     * including this default of 0, goes through sendFullColorPixelDataToCard.
     */
    public static final int COLOR_FULL = 0;
    public static final int COLOR_16_BIT = 1;

    /**
     * These flags are read only while sendImageToGraphicsCard sets up the texture, so changing
     * them has no effect until the next upload.
     */
    public boolean mipmapped;
    public boolean interpolated;
    /**
     * True selects GL_REPEAT wrapping in both directions; false selects GL_CLAMP_TO_EDGE.
     */
    public boolean tiled;
    /**
     * OpenGL texture name; 0 means nothing is on the card, which makes the next use() decode and
     * upload the image.
     */
    public int texID;

    public int color_type;

    /**
     * Wall-clock milliseconds of the last use(); stays 0 until the first use.
     */
    public long lastUsedTime;

    public Texture() {
        texID = 0;
    }

    /**
     * Only records the path and wrap mode; no pixels are read until use() finds texID is 0.
     */
    public Texture(String imageFileName, boolean newTiled) {
        filePath = imageFileName;
        tiled = newTiled;
        texID = 0;
    }

    public void unload() {
        // Releases when there is a GL texture or local pixel data, and also whenever the texture
        // was never used (lastUsedTime still 0).
        if ((texID != 0) || (data != null) || (lastUsedTime == 0)) {
            freeGraphicsCardImage();
            freeLocalCopy();
        }
    }

    @Override
    public void finalize() {
        // Deletes the GL texture name before the superclass finalizer runs; any Throwable from
        // super.finalize() is printed rather than thrown on.
        freeGraphicsCardImage();
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setColorType(int type) {
        color_type = type;
    }

    // Free the local pixel data and mask.
    public void freeLocalCopy() {
        data = null;
        mask.reset();
    }

    public void freeGraphicsCardImage() {
        // Name 0 is skipped, and resetting texID afterwards lets a later use() rebuild the texture
        // and keeps a second call from deleting the same name again.
        if (texID != 0) {
            int[] texBuff = {texID};
            IntBuffer buffer = IntBuffer.wrap(texBuff);
            GLWrapper.gl.glDeleteTextures(1, buffer);
            texID = 0;
        }
    }

    /**
     * Allocates a zero-filled w by h buffer of the given depth through create() and uploads it at
     * once. Mipmapping is turned off and linear filtering on first, because the upload reads those
     * flags. Returns false when create() fails, and nothing reaches the card. color_type is left
     * as it is, so with the default value the upload takes the data field.
     */
    public boolean createTexture(int w, int h, int depth) {
        mipmapped = false;
        interpolated = true;
        header.rect.width = w;
        header.rect.height = h;
        header.bpp = depth;
        if (create(w, h, (int) header.bpp)) {
            int size = getPixelData().length;
            for (int i = 0; i < size; i++) {
                data[i] = 0;
            }
            sendImageToGraphicsCard(data);
            return (true);
        } else {
            return (false);
        }
    }

    /**
     * Takes pixels that are already decoded, copies the mask and header into this texture, then
     * forces the 16-bit path so the upload packs 5_6_5 for 24 bpp and 4_4_4_4 otherwise.
     */
    public void createAndSendS8i16Texture(short[] pixels, PixelBufferBitMask bitMask, PixelBuffer.Header newHeader) {
        mask.set(bitMask);
        header.set(newHeader);
        color_type = COLOR_16_BIT;
        sendImageToGraphicsCard(pixels);
    }

    /**
     * Loads only when texID is 0, in this order: a bundled resource, tried only when the game
     * context's content CDN version equals the app's built-in one, then a file at the same path,
     * then the fallback image. The fallback path also hands this texture to
     * TextureManager.loadTexture. Decoding fills mask and header as it goes. If the upload cannot
     * run, with no GL context or null pixels, texID stays 0 and the next call tries again.
     */
    public void use() {
        if ((texID == 0)) {
            short[] oTextureData = null;

            if (GameContext.instance().contentCdnVersion.equals(AppConfig.CLIENT_CONTENT_CDN_VERSION)) {
                oTextureData = PixelBuffer.readS8i16FromResource(getFilePath(), mask, header);
            }

            if (oTextureData == null) {
                oTextureData = PixelBuffer.readS8i16FromFile(getFilePath(), mask, header);
            }

            if (oTextureData == null) {
                // This should not happen ever.. but in case it does or the files are being messed with
                // pick an image and keep going.
                oTextureData = PixelBuffer.readS8i16FromResource("itemLoading.s8i", mask, header);

                TextureManager.instance.loadTexture(this);
            }

            if (AppConfig.GL_LOGGING)
                Log.i(AppConfig.LOG_TAG, "reloaded: " + filePath);

            color_type = COLOR_16_BIT;

            // The upload calls back into use() through updateGraphicsCardImage. By then texID is
            // nonzero, so the nested call only binds and stamps the time, which ends the
            // recursion.
            sendImageToGraphicsCard(oTextureData);
        } else {
            GLWrapper.gl.glBindTexture(GL10.GL_TEXTURE_2D, texID);
        }

        // Stamped on both paths, including the nested call made during upload.
        lastUsedTime = System.currentTimeMillis();
    }

    /**
     * Draws the texture at its pixel size with its lower-left corner at (x, y). For a 64x32
     * texture at (10, 20) the strip is (10,52), (74,52), (10,20), (74,20): top-left, top-right,
     * bottom-left, bottom-right. That zigzag order is what a triangle strip needs to form two
     * triangles.
     */
    public void draw(float x, float y) {
        use();

        float squareVertices[] = {
                (float) x, (float) header.rect.height + y,
                (float) x + (float) header.rect.width, (float) header.rect.height + y,
                (float) x, (float) y,
                (float) x + (float) header.rect.width, (float) y
        };

        FloatBuffer vertBuff;
        vertBuff = FloatBuffer.wrap(squareVertices);

        // Texture v is 1 along the top edge (y + height) and 0 along the bottom, matching the
        // vertex order above.
        float[] coordinates = {
                0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f
        };
        FloatBuffer texBuff;
        texBuff = FloatBuffer.wrap(coordinates);

        // The client states are enabled here and disabled after the draw, so this method leaves
        // them off for whatever draws next.
        GLWrapper.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        GLWrapper.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        GLWrapper.gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertBuff);
        GLWrapper.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuff);

        // Draw the vertices as triangle strip
        GLWrapper.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        //Disable the client state before leaving
        GLWrapper.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        GLWrapper.gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * Direct, native-order buffers shared by every Texture for the camera-facing draw. They hold
     * exactly four 3D vertices (48 bytes) and four texture-coordinate pairs (32 bytes), and each
     * call overwrites them.
     */
    private static final ByteBuffer vbb = ByteBuffer.allocateDirect(3 * 4 * 4);    // (3 coordinates * 4 vertices * 4 bytes per float)
    private static final ByteBuffer tbb = ByteBuffer.allocateDirect(2 * 4 * 4);   // (2 coordinates * 4 vertices * 4 bytes per float)
    private static final FloatBuffer verticesBuffer;
    private static final FloatBuffer texCoordsBuffer;

    static {
        // use the device hardware's native byte order
        vbb.order(ByteOrder.nativeOrder());

        // create a floating point buffer from the ByteBuffer
        verticesBuffer = vbb.asFloatBuffer();

        ((Buffer) verticesBuffer).position(0);

        tbb.order(ByteOrder.nativeOrder());
        texCoordsBuffer = tbb.asFloatBuffer();
        ((Buffer) texCoordsBuffer).position(0);
    }

    /**
     * Draws a width by height quad centred on (x, y, z) that faces the camera. Only the edge
     * directions of the scene's quad are used: hVector is half the edge from vertex 0 to vertex 1,
     * and vVector half the edge from vertex 1 to vertex 2. Unlike the other draws it does not
     * enable the vertex and texture-coordinate client states, so they must already be on.
     */
    public void draw(float x, float y, float z, float width, float height) {
        use();

        // The shared quad is written by cameraFacingQuad and reset at the end of this method.
        Quad resultQuad = Quad.sharedQuad;

        DriveEngine.currentScene.cameraFacingQuad(new CGPoint(width, height), Vertex.make(x, y, z), 0, resultQuad);

        Vertex hVector = Vertex.make();
        hVector.x = (resultQuad.vertex[1].x - resultQuad.vertex[0].x) / 2;
        hVector.y = (resultQuad.vertex[1].y - resultQuad.vertex[0].y) / 2;
        hVector.z = (resultQuad.vertex[1].z - resultQuad.vertex[0].z) / 2;

        Vertex vVector = Vertex.make();
        vVector.x = (resultQuad.vertex[2].x - resultQuad.vertex[1].x) / 2;
        vVector.y = (resultQuad.vertex[2].y - resultQuad.vertex[1].y) / 2;
        vVector.z = (resultQuad.vertex[2].z - resultQuad.vertex[1].z) / 2;

        // Corners are the centre plus or minus both half-edges; with centre (0,0,0), hVector
        // (2,0,0) and vVector (0,-1,0) this gives R1 (-2,1,0), R2 (2,1,0), R3 (2,-1,0) and R4
        // (-2,-1,0).
        float R1x = x - hVector.x - vVector.x;
        float R1y = y - hVector.y - vVector.y;
        float R1z = z - hVector.z - vVector.z;

        float R2x = hVector.x + x - vVector.x;
        float R2y = hVector.y + y - vVector.y;
        float R2z = hVector.z + z - vVector.z;

        float R3x = hVector.x + x + vVector.x;
        float R3y = hVector.y + y + vVector.y;
        float R3z = hVector.z + z + vVector.z;

        float R4x = x - hVector.x + vVector.x;
        float R4y = y - hVector.y + vVector.y;
        float R4z = z - hVector.z + vVector.z;

        // R4 comes before R3 so the strip zigzags across the quad; listing the corners in ring
        // order would fold the second triangle over the first.
        float squareVertices[] = {R1x, R1y, R1z, R2x, R2y, R2z, R4x, R4y, R4z, R3x, R3y, R3z};

        ((Buffer) verticesBuffer).position(0);
        // The position is rewound before writing so put starts at index 0, and again afterwards so
        // GL reads from the first float.
        verticesBuffer.put(squareVertices);
        ((Buffer) verticesBuffer).position(0);

        ((Buffer) texCoordsBuffer).position(0);

        float[] coordinates = {
                0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f
        };
        texCoordsBuffer.put(coordinates);
        ((Buffer) texCoordsBuffer).position(0);

        GLWrapper.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, verticesBuffer);
        GLWrapper.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordsBuffer);

        // Draw the vertices as triangle strip
        GLWrapper.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        // Clears the shared quad so its next user starts from a reset state.
        resultQuad.reset();
    }

    /**
     * w and h are half-extent vectors, so the quad spans twice each one around the centre. With w
     * (1,0,0) and h (0,2,0) at the origin, the corners in strip order are (-1,-2,0), (1,-2,0),
     * (-1,2,0) and (1,2,0). New direct buffers are allocated on every call instead of using the
     * shared static ones.
     */
    public void draw(float x, float y, float z, Vertex w, Vertex h) {
        use();

        Vertex V = Vertex.make(x, y, z);
        Vertex qvec[] = {Vertex.make(), Vertex.make(), Vertex.make(), Vertex.make()};
        qvec[0].x = V.x - w.x - h.x;
        qvec[0].y = V.y - w.y - h.y;
        qvec[0].z = V.z - w.z - h.z;

        qvec[1].x = V.x + w.x - h.x;
        qvec[1].y = V.y + w.y - h.y;
        qvec[1].z = V.z + w.z - h.z;

        qvec[3].x = V.x + w.x + h.x;
        qvec[3].y = V.y + w.y + h.y;
        qvec[3].z = V.z + w.z + h.z;

        qvec[2].x = V.x - w.x + h.x;
        qvec[2].y = V.y - w.y + h.y;
        qvec[2].z = V.z - w.z + h.z;

        float squareVertices[] = {qvec[0].x, qvec[0].y, qvec[0].z,
                qvec[1].x, qvec[1].y, qvec[1].z,
                qvec[2].x, qvec[2].y, qvec[2].z,
                qvec[3].x, qvec[3].y, qvec[3].z};

        float[] textcoords = {
                0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f
        };

        // Four bytes per float, in native byte order so GL reads the floats as the platform lays
        // them out.
        ByteBuffer bb = ByteBuffer.allocateDirect(squareVertices.length * 4);
        bb.order(ByteOrder.nativeOrder());

        FloatBuffer vertBuff = bb.asFloatBuffer();
        ((Buffer) vertBuff).position(0);
        vertBuff.put(squareVertices);
        ((Buffer) vertBuff).position(0);

        ByteBuffer tb = ByteBuffer.allocateDirect(textcoords.length * 4);
        tb.order(ByteOrder.nativeOrder());

        FloatBuffer texBuff = tb.asFloatBuffer();
        ((Buffer) texBuff).position(0);
        texBuff.put(textcoords);
        ((Buffer) texBuff).position(0);

        GLWrapper.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        GLWrapper.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        GLWrapper.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertBuff);
        GLWrapper.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuff);

        // Draw the vertices as triangle strip
        GLWrapper.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        //Disable the client state before leaving
        GLWrapper.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        GLWrapper.gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * Binds texID directly instead of calling use(), so it neither loads a texture whose texID is
     * 0 nor updates lastUsedTime. The rectangle spans (x0, y0) to (x1, y1), with texture v = 1
     * along y1.
     */
    public void drawRect(float x0, float y0, float x1, float y1) {
        GLWrapper.gl.glBindTexture(GL10.GL_TEXTURE_2D, texID);

        float squareVertices[] = {
                (float) x0, (float) y1,
                (float) x1, (float) y1,
                (float) x0, (float) y0,
                (float) x1, (float) y0
        };

        FloatBuffer vertBuff;
        vertBuff = FloatBuffer.wrap(squareVertices);

        float[] coordinates = {
                0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f
        };
        FloatBuffer texBuff;
        texBuff = FloatBuffer.wrap(coordinates);

        GLWrapper.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        GLWrapper.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        GLWrapper.gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertBuff);
        GLWrapper.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuff);

        // Draw the vertices as triangle strip
        GLWrapper.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        //Disable the client state before leaving
        GLWrapper.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        GLWrapper.gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * Uploads the data field, not the array passed to the upload methods, as unsigned shorts in
     * the given format, through a native-order direct buffer.
     */
    private void sendFullColorPixelDataToCard(int internal_format) {
        ByteBuffer theBytes = ByteBuffer.allocateDirect(data.length * 2 * 8);
        theBytes.order(ByteOrder.nativeOrder());
        ShortBuffer tempShortBuffer = theBytes.asShortBuffer();
        tempShortBuffer.put(data);
        ((Buffer) tempShortBuffer).position(0);

        GLWrapper.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, internal_format, (int) header.rect.width, (int) header.rect.height, 0, internal_format, GL10.GL_UNSIGNED_SHORT, tempShortBuffer);
    }

    public int getWidth() {
        return (int) header.rect.width;
    }

    public int getHeight() {
        return (int) header.rect.height;
    }

    //==================================================================
    // Send the texture to the graphics card
    //==================================================================
    private void updateGraphicsCardImage(short[] pix16data) {
        // Skipped without a GL context or pixels; by this point the caller has already generated
        // and bound a name.
        if ((GLWrapper.gl == null) || (pix16data == null))
            return;

        // 24 bpp maps to RGB without alpha; every other depth is treated as RGBA.
        int internal_format = GL10.GL_RGBA;
        if (header.bpp == 24) {
            internal_format = GL10.GL_RGB;
        }

        GLWrapper.gl.glEnable(GL10.GL_TEXTURE_2D);
        // The caller reaches this point only with a nonzero texID, so use() binds the existing
        // name and starts no further load.
        use(); // Get the texture loaded.

        switch (color_type) {
            case COLOR_16_BIT: {
                ShortBuffer tempShortBuffer = ShortBuffer.wrap(pix16data);
                // In the 16-bit path, 24 bpp pixels are packed 5_6_5 and all others 4_4_4_4, which
                // carries the alpha that the RGBA format expects.
                if (header.bpp == 24L) {
                    GLWrapper.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, internal_format, (int) header.rect.width, (int) header.rect.height, 0, internal_format, GL10.GL_UNSIGNED_SHORT_5_6_5, tempShortBuffer);
                } else {
                    GLWrapper.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, internal_format, (int) header.rect.width, (int) header.rect.height, 0, internal_format, GL10.GL_UNSIGNED_SHORT_4_4_4_4, tempShortBuffer);
                }
            }
            break;
            // Taken by any color_type other than COLOR_16_BIT, including COLOR_FULL.
            default:
                sendFullColorPixelDataToCard(internal_format);
        }
    }

    /**
     * Generates a new texture name into texID and binds it. It then sets wrapping from tiled and
     * filtering from mipmapped and interpolated, and uploads. The parameters must be set while
     * this name is bound, since glTexParameter acts on the bound texture. Returns early, leaving
     * texID unchanged, when there is no GL context or no pixels.
     */
    private void sendImageToGraphicsCard(short[] pix16data) {
        if ((GLWrapper.gl == null) || (pix16data == null))
            return;

        int[] tempInt = {texID};
        ByteBuffer theBytes = ByteBuffer.allocateDirect(4);
        IntBuffer tempIntBuffer = theBytes.asIntBuffer();
        // glGenTextures writes the name into the wrapped array, which is why texID is read back
        // from tempInt[0].
        tempIntBuffer = IntBuffer.wrap(tempInt);
        GLWrapper.gl.glGenTextures(1, tempIntBuffer);
        texID = tempInt[0];

        GLWrapper.gl.glEnable(GL10.GL_TEXTURE_2D);
        GLWrapper.gl.glBindTexture(GL10.GL_TEXTURE_2D, texID);

        // Make sure we got a texture.
        if (GLWrapper.gl.glIsTexture(texID) && (texID != 0)) {

            if (tiled) {
                GLWrapper.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
                GLWrapper.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
            } else {
                GLWrapper.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                GLWrapper.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            }

            // With mipmaps the minifying filter is LINEAR_MIPMAP_LINEAR either way; interpolated
            // only chooses linear or nearest magnification.
            if (mipmapped) {
                if (interpolated) {
                    GLWrapper.gl.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
                    GLWrapper.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                } else {
                    GLWrapper.gl.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
                    GLWrapper.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
                }
            } else {
                // Without mipmaps both branches set linear min and mag filters, so interpolated
                // makes no difference here.
                if (interpolated) {
                    GLWrapper.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                    GLWrapper.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                } else {
                    GLWrapper.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                    GLWrapper.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                }
            }

            // Send the pixel information to the graphics card
            updateGraphicsCardImage(pix16data);
        }
    }
}
