/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.telvefen.fulfiller;

class TelvefenFulfiller$1 {
}
