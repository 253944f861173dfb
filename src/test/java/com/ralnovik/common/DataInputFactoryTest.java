/*
 * Builds a buffer over {1,2,3}, reads it through DataInput, and checks that readFully copies all
 * three bytes in order from the start.
 */
package com.ralnovik.common;

import java.io.DataInput;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class DataInputFactoryTest{
    @Test
    public void testBuild() throws IOException{
        byte[] dt = {1,2,3};
        byte[] dt2 = new byte[dt.length];
        DataInput di = DataInputFactory.build(dt);
        di.readFully(dt2);
        Assert.assertTrue(dt[0]==dt2[0] && dt[1] == dt2[1] && dt[2] == dt2[2]);
    }
}
