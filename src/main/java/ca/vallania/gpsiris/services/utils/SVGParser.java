package ca.vallania.gpsiris.services.utils;

import android.graphics.Path;

import androidx.core.graphics.PathParser;

public class SVGParser {
    /**
     * Turns SVG path data, such as "m10 0l5 5z", into a Path.
     */
    public static Path parsePath(String pathData) {
        return PathParser.createPathFromPathData(pathData);
    }
}
