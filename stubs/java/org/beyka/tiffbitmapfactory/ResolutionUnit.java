// Stand-in for TiffBitmapFactory's ResolutionUnit (not served by any registry): the unit of the
// TIFF XResolution/YResolution tags.
package org.beyka.tiffbitmapfactory;

public enum ResolutionUnit {
    /** Resolution in pixels per inch (TIFF ResolutionUnit 2). */
    INCH
}
