package c1;

import java.io.File;

import com.bumptech.glide.load.resource.SimpleResource;

/**
 * Only fixes the type parameter of o_2 to File and passes the file straight to super.
 */
public class b_2 extends SimpleResource<File> {
    public b_2(File file) {
        super(file);
    }
}
