/*
 * Selection handler base whose tappedAvatar ignores avatar taps unless a subclass overrides it.
 */
package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.dolphin.model.AvatarBase;

public abstract class SelectionHandlerBase implements SelectionHandlerDelegate
{

  @Override
  public void tappedAvatar(AvatarBase avatar)
  {
    // Do nothing
  }
}
