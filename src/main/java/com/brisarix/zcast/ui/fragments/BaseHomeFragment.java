/*
 * Empty abstract subclass of BaseFragment used as a common type for home fragments.
 */
package com.brisarix.zcast.ui.fragments;

public abstract class BaseHomeFragment
  extends BaseFragment
{}
