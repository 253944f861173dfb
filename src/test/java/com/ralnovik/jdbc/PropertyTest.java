/*
 * Prints diagnostic information about the running JVM and host and checks nothing, so it contains
 * no assertions. It lists every system property with its value and the total physical memory
 * reported by the com.sun.management extension of the operating-system bean. It also prints
 * several processor-related environment variables.
 */
package com.ralnovik.jdbc;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PropertyTest {
    public PropertyTest() {
    }

    @BeforeClass
    public static void setUpClass() {
    }

    @AfterClass
    public static void tearDownClass() {
    }

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
    }

    @Test
    public void test() {
        Properties ps = System.getProperties();
        Set keySet = ps.keySet();
        for (Object key : keySet) {
            System.out.println(key + ": " + ps.getProperty((String) key));
        }
        // The cast works only where the platform bean implements the com.sun.management interface;
        // the memory size it returns is in bytes.
        OperatingSystemMXBean os =
            (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long physicalMemorySize = os.getTotalPhysicalMemorySize();
        System.out.println("physicalMemorySize: " + physicalMemorySize);
        System.out.println("******************************************");
        // System.getenv returns null for an unset variable, so a missing variable prints as null.
        System.out.println("PROCESSOR_IDENTIFIER: " + System.getenv("PROCESSOR_IDENTIFIER"));

        System.out.println("PROCESSOR_ARCHITECTURE: " + System.getenv("PROCESSOR_ARCHITECTURE"));
        System.out.println("PROCESSOR_ARCHITEW6432: " + System.getenv("PROCESSOR_ARCHITEW6432"));
        System.out.println("NUMBER_OF_PROCESSORS: " + System.getenv("NUMBER_OF_PROCESSORS"));

    }
}
