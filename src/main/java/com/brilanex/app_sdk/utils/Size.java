/*
 * Holds a width and height pair with two orderings: compareTo, where a size larger in both its
 * long side and its short side sorts first, and a comparator by area. equals and hashCode compare
 * the two sides in order.
 */
package com.brilanex.app_sdk.utils;

import java.util.Comparator;

public class Size implements Comparable<Size>
{
    public int mWidth;
    public int mHeight;

    public Size(int width, int height)
    {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public int compareTo(Size other) {
        if (Math.max(mWidth, mHeight) > Math.max(other.mWidth, other.mHeight)
                && Math.min(mWidth, mHeight) > Math.min(other.mWidth, other.mHeight))
            return -1;

        if (Math.max(mWidth, mHeight) < Math.max(other.mWidth, other.mHeight)
                && Math.min(mWidth, mHeight) < Math.min(other.mWidth, other.mHeight))
            return 1;

        // Neither size dominates here, as with 1600x1200 against 1920x1080, or 1920x1080 against
        // 1080x1920, which equals still treats as different.
        return 0;
    }

    public static class CompareSizesByArea implements Comparator<Size>
    {
        @Override
        public int compare(Size lhs, Size rhs) {
            // The products are taken as long, so large sides cannot overflow int before the sign
            // is taken.
            return Long.signum(
                    (long) lhs.mWidth * lhs.mHeight - (long) rhs.mWidth * rhs.mHeight);
        }
    }

    @Override
    public String toString()
    {
        return mWidth + "x" + mHeight;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Size))
            return false;

        Size other = (Size) object;

        return this.mWidth == other.mWidth && this.mHeight == other.mHeight;
    }

    @Override
    public int hashCode() {
        final int prime = 32713;
        return mWidth * prime + mHeight;
    }
}
