/*
 * main takes a target family followed by file paths and launches an embedded OSGi framework. It
 * reads the activator's class name from the plug-in manifest, then instantiates and starts it so
 * that BinaryParserPlugin.getDefault is set. Next it loads the parser class named by the run
 * element in plugin.xml. describe prints one line per file and relies on that running activator,
 * so the activator is stopped only after every file, and the framework after it.
 */
package com.ti.ccstudio.binaryparser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.cdt.core.IBinaryParser.IBinaryFile;
import org.eclipse.cdt.core.IBinaryParser.IBinaryObject;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for the host, Eclipse with CDT, which cannot run here: it starts the plug-in's
 * activator as its manifest names it, creates the binary parser that plugin.xml registers, reads
 * each file with it and asks the plug-in whether the file's CPU family runs on the target.
 */
public class HostExample
{
    /**
     * Opens a file of the plug-in from where its classes are loaded, not from elsewhere on the
     * class path.
     */
    static InputStream pluginResource(String name) throws IOException
    {
        // This is the jar or directory that holds the plug-in's classes.
        URL location = BinaryParserPlugin.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent limits lookup to bootstrap classes, so a manifest from another jar on the
        // class path cannot shadow the plug-in's own; a missing file ends in a
        // NullPointerException rather than an IOException.
        return new URLClassLoader(new URL[] { location }, null).getResource(name).openStream();
    }

    static Manifest manifest() throws IOException
    {
        // The stream is closed once the Manifest has read it.
        try (InputStream in = pluginResource("META-INF/MANIFEST.MF"))
        {
            return new Manifest(in);
        }
    }

    /**
     * The extension of point org.eclipse.cdt.core.BinaryParser in plugin.xml.
     */
    static Element binaryParserExtension() throws Exception
    {
        try (InputStream in = pluginResource("plugin.xml"))
        {
            Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            // Only direct children of the root element are searched; the first matching extension
            // wins, and null is returned if there is none.
            for (Node node = plugin.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (node instanceof Element && "org.eclipse.cdt.core.BinaryParser".equals(((Element) node).getAttribute("point")))
                {
                    return (Element) node;
                }
            }
            return null;
        }
    }

    static String runClass(Element extension)
    {
        // Takes the first run element at any depth below the extension and returns its class
        // attribute.
        return ((Element) extension.getElementsByTagName("run").item(0)).getAttribute("class");
    }

    public static void main(String[] args) throws Exception
    {
        // With a target but no files, the framework still starts and stops and nothing else is
        // printed.
        if (args.length == 0)
        {
            System.out.println("usage: HostExample TARGET-CPU-FAMILY FILE...");
            return;
        }
        String target = args[0];

        // A fresh temporary directory serves as bundle storage on each run.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
                .newFramework(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString()));
        framework.start();
        String activatorName = manifest().getMainAttributes().getValue(Constants.BUNDLE_ACTIVATOR);
        // Class.forName uses this class's loader, so the activator is the same BinaryParserPlugin
        // class that describe reaches through getDefault.
        BundleActivator activator = (BundleActivator) Class.forName(activatorName).getDeclaredConstructor().newInstance();
        // The activator must be started before any file is described, because describe calls
        // getDefault on it.
        activator.start(framework.getBundleContext());
        try
        {
            IBinaryParser parser = (IBinaryParser) Class.forName(runClass(binaryParserExtension()))
                    .getDeclaredConstructor().newInstance();
            for (int i = 1; i < args.length; i++)
            {
                System.out.println(args[i] + ": " + describe(parser, target, args[i]));
            }
        }
        finally
        {
            activator.stop(framework.getBundleContext());
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    private static String describe(IBinaryParser parser, String target, String file)
    {
        IBinaryFile binary;
        try
        {
            // An IOException's message becomes that file's whole output line, and a null result
            // marks a file that is neither COFF nor ELF.
            binary = parser.getBinary(new Path(file));
        }
        catch (IOException e)
        {
            return e.getMessage();
        }
        if (binary == null)
        {
            return "not a COFF/ELF binary";
        }
        // The cast assumes that every binary the parser returns is an object file, as the parser
        // tests expect.
        IBinaryObject object = (IBinaryObject) binary;
        return "CPU " + object.getCPU()
                + ", " + (object.isLittleEndian() ? "little-endian" : "big-endian")
                + ", " + (object.getType() == IBinaryFile.EXECUTABLE ? "executable" : "object")
                + ", " + object.getSymbols().length + " symbols"
                + ", addresses up to " + object.getAddressFactory().getMax().toHexAddressString()
                + ", " + (BinaryParserPlugin.getDefault().isProgramCompatibleWithTarget(target, object.getCPU())
                        ? "runs" : "does not run") + " on " + target;
    }
}
