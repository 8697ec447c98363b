/*
 * Recognises TI COFF and ELF object files from their leading header bytes and wraps each one in a
 * CoffBinaryObject carrying byte order, CPU name and an executable flag. getBinary(IPath) reads
 * the file's first bytes into a hint buffer and passes them to getBinary(byte[], IPath), which
 * first calls isBinary, then tries the ELF reading and otherwise decodes the COFF flags and target
 * ID. isBinary sets m_bSwapBytes, and the COFF branch of getBinary reads that field afterwards, so
 * isBinary must run on the same hints before those fields are decoded. An exception during
 * decoding yields null instead of propagating.
 */
package com.ti.ccstudio.binaryparser;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.eclipse.cdt.core.AbstractCExtension;
import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.core.runtime.IPath;

/**
 * Binary parser for Coff
 */
@SuppressWarnings("restriction")
public class CoffParser extends AbstractCExtension implements IBinaryParser
{
    /**
     * Parser ID.
     */
    public static final String ID = "com.ti.ccstudio.binaryparser.CoffParser"; //$NON-NLS-1$

    /**
     * Length of the COFF header used as hints; getBinary reads flags at offsets 18-19 and the
     * target ID at 20-21, the last bytes inside it.
     */
    static final int nFileHeaderSize = 22;

    /**
     * Accepted values of the first two header bytes read as a big-endian number; IsTICoff compares
     * against these three.
     */
    static final short nTICOFFMAG0  = 0xC0;
    static final short nTICOFFMAG1  = 0xC1;
    static final short nTICOFFMAG2  = 0xC2;

    /**
     * Target ID values at offsets 20-21 of the COFF header, turned into CPU names by getBinary's
     * switch.
     */
    static final short nARM     = 0x0097;
    static final short nC5400   = 0x0098;
    static final short nC6000   = 0x0099;
    static final short nC5500   = 0x009C;
    static final short nC2000   = 0x009D;
    static final short nMSP430  = 0x00A0;
    static final short nC5600   = 0x00A1;

    /**
     * A set nLittleEndian bit in the COFF flags word marks a little-endian file; nBigEndian is not
     * tested anywhere here.
     */
    static final int nLittleEndian  = 0x0100;
    static final int nBigEndian     = 0x0200;

    private static boolean IsTICoff(int nMagicNumber)
    {
        if ((nTICOFFMAG0 == nMagicNumber)||(nTICOFFMAG1 == nMagicNumber)||(nTICOFFMAG2 == nMagicNumber))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Result of getELFInfo; targetName holds one of the MACHINE_ names, and executable stays false
     * unless the type field matches.
     */
    private static class MinimalElfInfo
    {
        boolean fLittleEndian;
        String targetName;
        boolean executable;
    }

    // Shouldn't this function share elfInfo with ELFParser.isBinary()?
    // Are there other hints from the ELF header that can be added to the Binary Object?
    //
    private static final byte[] elfHeader =
        { 0x7f, 0x45, 0x4c, 0x46 };

    /**
     * Possible values of the byte at offset 5, which sets the byte order of the two-byte fields
     * read after it.
     */
    private static final byte elfLittleEndian = 1;
    private static final byte elfBigEndian = 2;

    /**
     * High and low bytes of the machine field at offsets 18-19, compared in pairs by getELFInfo.
     */
    private static final byte elfMachineARMHi = 0;
    private static final byte elfMachineARMLow = 40;

    private static final byte elfMachineC6000Hi = 0;
    private static final byte elfMachineC6000Low = -116;

    private static final byte elfMachineMSP430Hi = 0;
    private static final byte elfMachineMSP430Low = 105;

    private static final byte elfMachinePRUHi = 0;
    private static final byte elfMachinePRULow = -112;

    /**
     * Offset of the two-byte type field; a value of 2 (low byte 2, high byte 0) marks an
     * executable.
     */
    private static final byte elfTypeIndex = 16;
    private static final byte elfTypeExecutableLow = 2;
    private static final byte elfTypeExecutableHigh = 0;

    /**
     * CPU names shared by the ELF and COFF paths and passed on to CoffBinaryObject.
     */
    private static final String MACHINE_ARM = "ARM";
    private static final String MACHINE_C6000 = "C6000";
    private static final String MACHINE_MSP430 = "MSP430";
    private static final String MACHINE_PRU = "PRU";

    /**
     * Returns null unless hints start with elfHeader and carry a known byte-order value and a
     * known machine number; the length check of 20 covers the highest offset read, 19.
     */
    private MinimalElfInfo getELFInfo( byte[] hints )
    {
        if( hints.length < 20 )
            return null;

        for( int i = 0; i < elfHeader.length; i++ )
        {
            if( hints[i] != elfHeader[i] )
                return null;
        }

        MinimalElfInfo info = new MinimalElfInfo();
        if( hints[5] == elfBigEndian )
            info.fLittleEndian = false;
        else if( hints[5] == elfLittleEndian )
            info.fLittleEndian = true;
        else
            return null;

        // The type field sits at offsets 16 and 17, low byte first when little-endian, so bytes
        // 2,0 mean executable in a little-endian file and 0,2 in a big-endian one.
        int type_low = info.fLittleEndian
            ? elfTypeIndex
            : elfTypeIndex + 1;
        int type_hi = info.fLittleEndian
            ? elfTypeIndex + 1
            : elfTypeIndex;
        if( hints[type_low] == elfTypeExecutableLow  &&  hints[type_hi] == elfTypeExecutableHigh )
        {
            info.executable = true;
        }

        // The two-byte machine number follows at offset 18, in the same order. For example,
        // little-endian bytes 40 and 0 at offsets 18 and 19 give ARM.
        int machine_hi = info.fLittleEndian
                ? elfTypeIndex + 3
                : elfTypeIndex + 2;
        int machine_low = info.fLittleEndian
            ? elfTypeIndex + 2
            : elfTypeIndex + 3;

        if( hints[machine_hi] == elfMachineARMHi  &&  hints[machine_low] == elfMachineARMLow )
        {
            info.targetName = MACHINE_ARM;
        }
        else if( hints[machine_hi] == elfMachineC6000Hi  &&  hints[machine_low] == elfMachineC6000Low )
        {
            info.targetName = MACHINE_C6000;
        }
        else if( hints[machine_hi] == elfMachineMSP430Hi  &&  hints[machine_low] == elfMachineMSP430Low )
        {
            info.targetName = MACHINE_MSP430;
        }
        else if( hints[machine_hi] == elfMachinePRUHi  &&  hints[machine_low] == elfMachinePRULow )
        {
            info.targetName = MACHINE_PRU;
        }
        else if( hints[machine_hi] == elfMachineMSP430Hi  &&  hints[machine_low] == elfMachineMSP430Low )
        {
            info.targetName = MACHINE_MSP430;
        }
        else
            return null;

        return info;
    }

    // Endian indicator
    private boolean m_bSwapBytes = false;

    /**
     * Swaps the two low bytes, so 0xC200 becomes 0x00C2; any bits above the low 16 are dropped.
     */
    private static int swap2(int nNumber)
    {
        return ((nNumber & 0xFF) << 8) | (nNumber >> 8 & 0xFF);
    }

    /**
     * Reads at most nFileHeaderSize bytes into a zero-filled buffer, so a short file leaves zeros
     * in the unread tail. Closing the DataInputStream also closes the FileInputStream, so only one
     * close is needed.
     */
    public IBinaryFile getBinary(IPath path) throws IOException
    {
        FileInputStream fstream = null;
        DataInputStream in = null;
        byte[] hints = new byte[nFileHeaderSize + 1];
        try
        {
            fstream = new FileInputStream(path.toString());
            in = new DataInputStream(fstream);
            in.read( hints, 0, nFileHeaderSize );
            return getBinary( hints, path );
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
            else if( fstream != null )
            {
                fstream.close();
            }
        }
    }

    /**
     * ELF is tried first; for COFF the first two bytes are read big-endian, and if that is not a
     * TI magic value they are swapped and tested again. For example, bytes C2 00 give 0xC200,
     * which swaps to 0xC2 and is accepted with m_bSwapBytes true.
     */
    public boolean isBinary(byte[] hints, IPath path)
    {
        if (hints == null)
            return false;

        if( getELFInfo( hints )  !=  null )
            return true;

        if (hints.length < 2)
            return false;

        int nMagicNumber = ((hints[0] & 0xFF) << 8) | (hints[1] & 0xFF);
        if (!IsTICoff( nMagicNumber ))
        {
            nMagicNumber = swap2( nMagicNumber );
            // This is set even when the swapped value also fails, but getBinary reads it only
            // after isBinary has returned true.
            m_bSwapBytes = true;
        }
        else
        {
            m_bSwapBytes = false;
        }

        if (IsTICoff( nMagicNumber ))
        {
            return true;
        }

        return false;
    }

    public String getFormat()
    {
        return "out";
    }

    /**
     * Callers pass this many leading bytes as hints to isBinary and getBinary.
     */
    public int getHintBufferSize()
    {
        return nFileHeaderSize;
    }

    /**
     * A null path throws IOException; hints that isBinary rejects return null.
     */
    public IBinaryFile getBinary(byte[] hints, IPath path) throws IOException
    {
        IBinaryFile binary = null;

        if (path == null)
        {
            throw new IOException(CCorePlugin
                    .getResourceString("Util.exception.nullPath")); //$NON-NLS-1$
        }

        try
        {
            if (!isBinary(hints, path))
            {
                return binary;
            }

            // The ELF header is parsed a second time because isBinary returns only a boolean.
            MinimalElfInfo elfInfo = getELFInfo( hints );
            if( elfInfo == null )
            {
                // Get the file header information
                int nFlags      = ((hints[18] & 0xFF) << 8) | (hints[19] & 0xFF);
                int nTargetID   = ((hints[20] & 0xFF) << 8) | (hints[21] & 0xFF);

                // The fields were read big-endian, so they are swapped when the magic value needed
                // swapping. For example, flags bytes 02 01 read as 0x0201 and swap to 0x0102,
                // which sets both nLittleEndian and the 0x0002 executable bit.
                if (m_bSwapBytes)
                {
                    nFlags      = swap2( nFlags );
                    nTargetID   = swap2( nTargetID );
                }

                boolean bLittleEndian = false;
                if ((nFlags & nLittleEndian) != 0)
                {
                    bLittleEndian = true;
                }

                boolean bExecutable = false;
                if( (nFlags & 0x0002) != 0)
                    bExecutable = true;

                // Target IDs that no case lists keep this value.
                String sCPU = "";

                switch( nTargetID )
                {
                    case nARM:
                    sCPU = MACHINE_ARM;
                    break;

                    case nC2000:
                    sCPU = "C2000";
                    break;

                    case nC5400:
                    sCPU = "C5400";
                    break;

                    case nC5500:
                    sCPU = "C5500";
                    break;

                    case nC5600:
                    sCPU = "C5600";
                    break;

                    case nC6000:
                    sCPU = MACHINE_C6000;
                    break;

                    case nMSP430:
                    sCPU = MACHINE_MSP430;
                    break;

                    default:
                    break;
                }

                binary = createBinaryExecutable( path, bLittleEndian, sCPU, bExecutable );
            }
            else
                binary = createBinaryExecutable( path, elfInfo.fLittleEndian, elfInfo.targetName, elfInfo.executable );
        }
        catch (Exception e)
        {
            // Any exception, including an out-of-bounds index from hints shorter than 22 bytes,
            // ends in null.
            binary = null;
        }
        return binary;
    }

    /**
     * The executable flag decides whether CoffBinaryObject is typed as EXECUTABLE or as OBJECT.
     */
    private IBinaryExecutable createBinaryExecutable( IPath path, boolean bLittleEndian, String sCPU, boolean executable )
    {
        return new CoffBinaryObject( this, path, bLittleEndian, sCPU, executable );

    }
}
