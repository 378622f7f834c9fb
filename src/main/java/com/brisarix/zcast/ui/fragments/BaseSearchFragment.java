/*
 * Base for fragments that must run a search for a query string.
 */
package com.brisarix.zcast.ui.fragments;

public abstract class BaseSearchFragment
  extends BaseFragment
{
  public abstract void performSearch(String query);
}
