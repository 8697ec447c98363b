/*
 * Checks two behaviours of the plug-in activator. Starting it inside an embedded OSGi framework
 * makes it the instance that getDefault returns, and stopping it clears that instance. The test
 * also pins which pairs of CPU family names isProgramCompatibleWithTarget accepts and which it
 * rejects.
 */
package com.ti.ccstudio.binaryparser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.ServiceLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class BinaryParserPluginTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startAndStopSetAndClearTheDefaultInstance() throws Exception
    {
        // The first framework implementation found on the class path is launched with its storage
        // in the temporary folder, so each run starts from an empty bundle cache.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
                .newFramework(Map.of(Constants.FRAMEWORK_STORAGE, folder.getRoot().getPath()));
        framework.start();
        try
        {
            BinaryParserPlugin plugin = new BinaryParserPlugin();
            plugin.start(framework.getBundleContext());
            assertSame(plugin, BinaryParserPlugin.getDefault());
            plugin.stop(framework.getBundleContext());
            assertNull(BinaryParserPlugin.getDefault());
        }
        finally
        {
            framework.stop();
            // The wait for shutdown is bounded to ten seconds so a hung framework cannot stall the
            // test run.
            framework.waitForStop(10000);
        }
    }

    @Test
    public void programIsCompatibleWithItsTargetFamilyOnly()
    {
        BinaryParserPlugin plugin = new BinaryParserPlugin();
        // The first argument is the target family and the second the program's CPU, the order
        // HostExample uses. Equal names do not imply a match: ARM on ARM and PRU on PRU are both
        // rejected, as is a null target.
        assertTrue(plugin.isProgramCompatibleWithTarget("TMS470", "ARM"));
        assertFalse(plugin.isProgramCompatibleWithTarget("ARM", "ARM"));
        assertTrue(plugin.isProgramCompatibleWithTarget("C5500", "C5600"));
        assertFalse(plugin.isProgramCompatibleWithTarget(null, "C6000"));
        assertFalse(plugin.isProgramCompatibleWithTarget("PRU", "PRU"));
        assertFalse(plugin.isProgramCompatibleWithTarget("TMS470", "PRU"));
    }
}
