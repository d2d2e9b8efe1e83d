/*
 * A half-scale avatar display: behaves like AvatarDisplayView but loads its own thumbnail layout
 * and sets xibScale to 0.5 in both constructors.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;

import com.belratix.app.R;
import com.belratix.dolphin.AppBase;

public class AvatarThumbDisplayView extends AvatarDisplayView
{
   /**
    * Evaluated once when the class loads.
    */
   public static boolean shouldShowAvatarThumbnail = AppBase.FASHION_STORY();

   public AvatarThumbDisplayView(Context context) {
      super(context);

      xibScale = 0.5f;
   }

   public AvatarThumbDisplayView(Context context, AttributeSet attrs) {
      super(context, attrs);

      xibScale = 0.5f;
   }

   public int getLayout() {
      return R.layout.avatar_thumb_display_view;
   }
}
