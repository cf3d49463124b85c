package c1;

import java.io.File;

import y0.o_2;

/**
 * Only fixes the type parameter of o_2 to File and passes the file straight to super.
 */
public class b_2 extends o_2<File> {
    public b_2(File file) {
        super(file);
    }
}
