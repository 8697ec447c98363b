package com.ti.ccstudio.binaryparser;

import com.ti.ccstudio.core.BaseCCSPlugin;

/**
 * Records the running instance so getDefault can return it; until this runs, getDefault yields
 * null.
 */
@SuppressWarnings("restriction")
public class BinaryParserPlugin extends BaseCCSPlugin
{
    /**
     * Plug-in ID.
     */
    public static final String PLUGIN_ID            = "com.ti.ccstudio.binaryparser";  //$NON-NLS-1$

     /**
     * The single instance of this plugin.
     */
    private static BinaryParserPlugin plugin;

    /**
     * Construct a BinaryParserPlugin object
     */
    public BinaryParserPlugin()
    {
        super();
    }

    @Override
    protected void singletonInit()
    {
        plugin = this;
    }

    @Override
    protected void singletonDispose()
    {
        // Cleared on dispose, so getDefault returns null once the plugin has stopped.
        plugin = null;
    }

    /**
     * Returns the shared instance.
     */
    static public BinaryParserPlugin getDefault()
    {
        return plugin;
    }

    /**
     * Check whether the given CPU/ISA target is compatible with the given program
     * @param targetISAFamily     String representing CPU/ISA
     * @param programCPUFamily    String representing program CPU label
     * @return true if compatibility, false otherwise
     */
    public boolean isProgramCompatibleWithTarget(String targetISAFamily, String programCPUFamily)
    {
        // A missing target family is never compatible with any program.
        if (targetISAFamily==null)
        {
            return false;
        }

        // Matching is exact and case-sensitive. ARM programs only run on targets reported as
        // TMS470.
        if (programCPUFamily.equals("ARM"))
        {
            return targetISAFamily.equals("TMS470");
        }

        if (programCPUFamily.equals("C2000"))
        {
            return targetISAFamily.equals("C2000");
        }

        if (programCPUFamily.equals("C5400"))
        {
            return targetISAFamily.equals("C5400");
        }

        if (programCPUFamily.equals("C5500"))
        {
            return targetISAFamily.equals("C5500");
        }

        // C5600 programs are accepted on C5500 targets, since there is no separate C5600 target
        // family.
        if (programCPUFamily.equals("C5600"))
        {
            return targetISAFamily.equals("C5500");
        }

        if (programCPUFamily.equals("C6000"))
        {
            return targetISAFamily.equals("C6000");
        }

        if (programCPUFamily.equals("MSP430"))
        {
            return targetISAFamily.equals("MSP430");
        }

        // Any other program family, including PRU from the ELF path, is incompatible.
        return false;
    }
}
