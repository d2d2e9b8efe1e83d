/*
 * Drives an avatar's on-screen drawing. Each self-refresh tick advances the avatar model through
 * act, step and its action animation, then redraws two lazily created billboards: the avatar
 * sprite and a status icon above it. The sprite cycles through the model's texture list, changing
 * frame only once every stateRefreshModulo() updates. The status icon takes its texture, size and
 * offset from the "statusIndicator" dictionary, keyed by the avatar's emotion state. refresh()
 * updates the sprite before the icon, so the icon can copy the sprite's layer.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.AvatarBase;

import java.util.List;

@SuppressWarnings("all")
public class AvatarDriveStarBase extends SelfRefreshDriveStar
{
    /**
     * Null until avatarBillboard() first runs, so callers go through that accessor rather than
     * this field.
     */
    public FarmBillboardPrimitive avatarBillboard;
    public FarmBillboardPrimitive avatarStatusBillboard;

    /**
     * Incremented before it is used, so after a reset to 0 the first frame shown is textures[1 %
     * size]; with 3 textures that is textures[1].
     */
    protected int avatarStateIndex = 0;
    /**
     * Counts every visible update that has textures; the frame only changes on updates where this
     * is a multiple of stateRefreshModulo().
     */
    protected int avatarAdvanceStateCounter = 0;

    public AvatarBase avatar;

    public AvatarDriveStarBase(AvatarBase model)
    {
        // The superclass receives the avatar step frequency from the app constants along with the
        // model.
        super(model, GameContext.instance().appConstants.avatarStepFrequency);

        avatar = (AvatarBase) model;
    }

    /**
     * Frees both billboards before the superclass; because the fields are nulled, a later accessor
     * call would build fresh ones.
     */
    public void dealloc()
    {
        if (avatarBillboard != null)
        {
            avatarBillboard.dealloc();
            avatarBillboard = null;
        }

        if (this.avatarStatusBillboard != null)
        {
            this.avatarStatusBillboard.dealloc();
            this.avatarStatusBillboard = null;
        }

        super.dealloc();
    }

    /**
     * Created on first use as a 1 x 2 sprite with priority 20 on layer 100.
     */
    public FarmBillboardPrimitive avatarBillboard()
    {
        if (avatarBillboard == null)
        {
            avatarBillboard = new FarmBillboardPrimitive(this);
            avatarBillboard.setModelIsAvatar();

            avatarBillboard.width = 1.0f;
            avatarBillboard.height = 2.0f;

            avatarBillboard.priority = 20;
            avatarBillboard.setLayer(100);
        }

        return avatarBillboard;
    }

    /**
     * Size comes from the "statusIndicator" dictionary; if that dictionary is missing, width and
     * height are not set here and only the layer is applied.
     */
    public FarmBillboardPrimitive avatarStatusBillboard()
    {
        if (this.avatarStatusBillboard == null)
        {
            this.avatarStatusBillboard = new FarmBillboardPrimitive(this);
            this.avatarStatusBillboard.setModelIsAvatar();

            StormHashMap params = null;

            params = GameContext.instance().driveStarData.getDictionary("statusIndicator");

            if (params != null)
            {
                this.avatarStatusBillboard.width = params.getFloat("width");
                this.avatarStatusBillboard.height = params.getFloat("height");
            }

            this.avatarStatusBillboard.setLayer(100);
        }

        return this.avatarStatusBillboard;
    }

    /**
     * With 4, the frame advances on counter values 0, 4, 8 and so on; subclasses can override this
     * to animate faster or slower.
     */
    public int stateRefreshModulo()
    {
        return 4;
    }

    protected boolean shouldFlipHorizontally()
    {
        // Orientations 0 and 3 draw the sprite mirrored; every other orientation draws it
        // unflipped.
        return (avatar.avatarOrientation == 0 || this.avatar.avatarOrientation == 3);
    }

    public void updateAvatarBillboard()
    {
        if (avatar.hide == false)
        {
            List<?> textures = avatar.getTextures();

            if (textures != null)
            {
                this.avatarBillboard().setHidden(false);

                String textureFile = null;

                this.avatarBillboard().horizontalFlip = this.shouldFlipHorizontally();

                // The flip and visibility above are applied on every update, but the texture
                // changes only on these ticks.
                if (avatarAdvanceStateCounter % stateRefreshModulo() == 0)
                {
                    // calculate the texture file
                    avatarStateIndex++;

                    int textureSize = textures.size();

                    // Once the index runs past the end, holdLastFrame() decides the frame. With 3
                    // textures and index 3, holding gives textures[2], while wrapping gives 3 % 3
                    // = 0.
                    if (avatarStateIndex >= textureSize && this.holdLastFrame())
                    {
                        textureFile = (String) textures.get(textureSize - 1);
                    }
                    else
                    {
                        textureFile = (String) textures.get(avatarStateIndex % textureSize);
                    }

                    avatarBillboard().setTextureFile(textureFile);

                    this.textureWasUpdated(textureFile);
                }

                // Incremented on every such update, including those that left the frame unchanged.
                avatarAdvanceStateCounter++;

                // calculate the custom position and state
                Vertex position = Vertex.make(this.position);
                position.x = avatar.x;
                position.z = avatar.z;
                // The copy of this star's position takes x and z from the model and y is forced to
                // 0, so the sprite stands on the ground plane.
                position.y = 0.0f;

                avatarBillboard().setPosition(position);
            }
        }
        else
        {
            // Hiding leaves both counters as they are, so the animation resumes where it stopped.
            this.avatarBillboard().setHidden(true);
        }
    }

    /**
     * Empty hook, called each time a new frame texture is set on the sprite.
     */
    public void textureWasUpdated(String textureFile)
    {

    }

    /**
     * When the "statusIndicator" dictionary is missing, nothing here runs: the icon is neither
     * updated nor hidden.
     */
    private void updateAvatarStatusBillboard()
    {
        StormHashMap params = null;

        params = GameContext.instance().driveStarData.getDictionary("statusIndicator");

        if (params != null)
        {
            if (avatar.hide == false)
            {
                String texture = null;

                this.avatarStatusBillboard().setHidden(false);

                AvatarBase.AvatarEmotionState emotionState = this.avatar.emotionState;
                switch (emotionState)
                {
                    case Happy:
                        texture = params.getString("happyTexture");
                        break;

                    case Unhappy:
                        texture = params.getString("unhappyTexture");
                        break;

                    case Waiting:
                        texture = params.getString("waitingTexture");
                        break;

                    case WaitingForDrink:
                        texture = params.getString("waitingForDrinkTexture");
                        break;

                    case Thinking:
                        texture = params.getString("thinkingTexture");
                        break;

                    case NoMirror:
                        texture = params.getString("noMirrorTexture");
                        break;

                    case NoChangingRoom:
                        texture = params.getString("noChangingRoomTexture");
                        break;

                    // Any other emotion state hides the icon and returns before the position and
                    // offset are touched.
                    default:
                        this.avatarStatusBillboard().setHidden(true);
                        return;
                }

                this.avatarStatusBillboard().setTextureFile(texture);

                // calculate the custom position and state
                Vertex position = Vertex.make(this.position);
                position.x = this.avatar.x;
                position.z = this.avatar.z;
                position.y = 0.0f;

                this.avatarStatusBillboard().setPosition(position);

                float offsetX = params.getFloat("offsetX");
                // The icon floats 1.3 units above the avatar's ground position, plus the
                // configured offsetY.
                float offsetY = 1.3f + params.getFloat("offsetY");
                float offsetZ = params.getFloat("offsetZ");

                this.avatarStatusBillboard().setOffset(Vertex.make(offsetX, offsetY, offsetZ));

                // Priority 1 against the sprite's 20.
                this.avatarStatusBillboard.priority = 1;
                // The status icon takes the avatar's layer once avatarBillboard() has run; until
                // then it keeps the layer it was created with.
                if (this.avatarBillboard != null)
                    this.avatarStatusBillboard.setLayer(this.avatarBillboard.getLayer());
            }
            else
            {
                this.avatarStatusBillboard().setHidden(true);
            }
        }
    }

    /**
     * Zeroing the counter makes the next update advance the frame immediately, rather than waiting
     * for the next multiple of the modulo.
     */
    public void forceAvatarUpdate()
    {
        this.avatarAdvanceStateCounter = 0;
        this.avatarStateIndex = 0;

        this.refresh();
    }

    /**
     * The sprite is updated first, so that by the time the status icon is updated the sprite
     * billboard exists and its layer can be copied.
     */
    public void refresh()
    {
        updateAvatarBillboard();
        updateAvatarStatusBillboard();

        super.refresh();
    }

    protected void selfRefresh()
    {
        if (avatar.isActive())
        {
            // act, step and processActionAnimation all run on every active tick, each in its own
            // statement, so none is skipped by short-circuiting.
            boolean needForceUpdate1 = this.avatar.act();
            boolean needStep = this.avatar.step();
            boolean needForceUpdate2 = this.avatar.processActionAnimation();

            boolean needForceUpdate = needForceUpdate1 || needForceUpdate2;

            if (needForceUpdate)
            {
                forceAvatarUpdate();
            }
            else
            {
                refresh();
            }

            // A step marks the scene's billboard ordering dirty, so it is re-sorted.
            if (needStep)
            {
                DriveEngine.currentScene.dirtyBillboardSort();
            }
        }
    }

    /**
     * The default false makes the animation wrap to the first frame instead of holding the last
     * one.
     */
    protected boolean holdLastFrame()
    {
        return false;
    }
}
