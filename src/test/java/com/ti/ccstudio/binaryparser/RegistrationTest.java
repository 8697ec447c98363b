/*
 * Checks that the plug-in's packaging matches its code. The manifest's symbolic name must equal
 * PLUGIN_ID and its activator must be BinaryParserPlugin, while the plugin.xml binary parser
 * extension must resolve to CoffParser.ID and name CoffParser as its run class.
 */
package com.ti.ccstudio.binaryparser;

import static org.junit.Assert.assertEquals;

import java.util.jar.Attributes;

import org.junit.Test;
import org.osgi.framework.Constants;
import org.w3c.dom.Element;

public class RegistrationTest
{
    @Test
    public void manifestAndPluginXmlRegisterTheActivatorAndTheParser() throws Exception
    {
        Attributes manifest = HostExample.manifest().getMainAttributes();
        // The symbolic name may carry directives after a semicolon, so only the part before it is
        // compared.
        String symbolicName = manifest.getValue(Constants.BUNDLE_SYMBOLICNAME).split(";")[0];
        assertEquals(BinaryParserPlugin.PLUGIN_ID, symbolicName);
        assertEquals(BinaryParserPlugin.class.getName(), manifest.getValue(Constants.BUNDLE_ACTIVATOR));

        Element extension = HostExample.binaryParserExtension();
        // The extension id in plugin.xml is relative; its full id is the symbolic name, a dot,
        // then that id.
        assertEquals(CoffParser.ID, symbolicName + "." + extension.getAttribute("id"));
        assertEquals(CoffParser.class.getName(), HostExample.runClass(extension));
    }
}
