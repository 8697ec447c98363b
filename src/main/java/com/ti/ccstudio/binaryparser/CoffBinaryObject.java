package com.ti.ccstudio.binaryparser;

import org.eclipse.cdt.core.IAddressFactory;
import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.cdt.utils.Addr32Factory;
import org.eclipse.cdt.utils.BinaryObjectAdapter;
import org.eclipse.core.runtime.IPath;

/**
 * A generic object implementation for Coff
 */
public class CoffBinaryObject extends BinaryObjectAdapter implements IBinaryParser.IBinaryExecutable
{
    /**
     * Built during field initialisation, so it exists before the constructor body sets cpu and
     * endianness.
     */
    BinaryObjectAdapter.BinaryObjectInfo info = new BinaryObjectInfo();

    /**
     * @param parser
     * @param path
     * @param bLittleEndian true if the binary is little endian
     * @param sCPU cpu family
     * @param executable true if the binary is an executable
     */
    public CoffBinaryObject( IBinaryParser parser, IPath path, boolean bLittleEndian, String sCPU, boolean executable )
    {
        super( parser, path, executable ? EXECUTABLE : OBJECT );
        info.cpu = sCPU;
        info.isLittleEndian = bLittleEndian;
    }

    /* (non-Javadoc)
     * @see org.eclipse.cdt.utils.BinaryObjectAdapter#getBinaryObjectInfo()
     */
    protected BinaryObjectInfo getBinaryObjectInfo() {
        return info;
    }

    /**
     * No symbol table is read, so callers always get an empty symbol list.
     */
    public IBinaryParser.ISymbol[] getSymbols() {
        return NO_SYMBOLS;
    }
	/**
	 * Addresses are treated as 32-bit. A new factory is created on every call.
	 */
	public IAddressFactory getAddressFactory() {
        return new Addr32Factory();
	}
}
