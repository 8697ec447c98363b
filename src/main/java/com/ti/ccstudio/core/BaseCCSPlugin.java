package com.ti.ccstudio.core;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Base of a plug-in activator: calls singletonInit once the plug-in has started and
 * singletonDispose before it stops.
 */
public abstract class BaseCCSPlugin extends Plugin
{
    @Override
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
        singletonInit();
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
        singletonDispose();
        super.stop(context);
    }

    /**
     * Called when the plug-in starts.
     */
    protected abstract void singletonInit();

    /**
     * Called when the plug-in stops.
     */
    protected abstract void singletonDispose();
}
