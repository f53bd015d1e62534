package com.syneno.dslrcameraeffect.model;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * One recorded stroke. It keeps copies, since the caller resets its path and changes its paint
 * after recording.
 */
public class DrawnPath {
    private final Path path;
    private final Matrix matrix;
    private final Paint paint;

    public DrawnPath(Path path, Matrix matrix, Paint paint) {
        this.path = new Path(path);
        this.matrix = new Matrix(matrix);
        this.paint = new Paint(paint);
    }

    public Path getPath() {
        return path;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public Paint getPaint() {
        return paint;
    }
}
