package org.apache.cordova;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class UploadContentTest {

    @Test
    public void postBodyJoinsParametersKeepingEachKeysFirstValue() {
        UploadContent upload = new UploadContent();
        upload.AddParams("error", "NullPointerException");
        upload.AddParams("version", "1.0");
        upload.AddParams("error", "later");

        assertEquals(new HashSet<>(Arrays.asList("error=NullPointerException", "version=1.0")),
                new HashSet<>(Arrays.asList(upload.GetPostData().split("&"))));
    }
}
