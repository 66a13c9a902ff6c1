/*
 * Bundles two package-visible int fields, first and second, set by its constructor.
 */
package com.talrotia.components;

class IntPair
{
  int first;
  int second;

  IntPair(int first, int second)
  {
    this.first = first;
    this.second = second;
  }
}
