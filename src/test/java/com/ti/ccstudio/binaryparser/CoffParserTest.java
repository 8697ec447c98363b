/*
 * Tests the COFF/ELF parser on synthetic input. isBinary is fed 22-byte hint arrays built by
 * header and elf, and getBinary reads small files written to a temporary folder. The helpers set
 * only the magic, byte-order, type and machine bytes each case needs and leave every other byte
 * zero, so each assertion ties specific raw bytes to the CPU, byte order and kind the parser must
 * report.
 */
package com.ti.ccstudio.binaryparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.cdt.core.IBinaryParser.IBinaryFile;
import org.eclipse.cdt.core.IBinaryParser.IBinaryObject;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoffParserTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CoffParser parser = new CoffParser();

    /** A 22-byte header: the first two bytes, then (offset, byte, byte) triples for later pairs. */
    private static byte[] header(int b0, int b1, int... pairs)
    {
        // Twenty-two bytes cover offsets 0 to 21, so the last pair written by a triple may start
        // at offset 20.
        byte[] hints = new byte[22];
        hints[0] = (byte) b0;
        hints[1] = (byte) b1;
        // Each triple writes two consecutive bytes; for example (18, 0x02, 0x01) sets hints[18] to
        // 2 and hints[19] to 1.
        for (int i = 0; i < pairs.length; i += 3)
        {
            hints[pairs[i]] = (byte) pairs[i + 1];
            hints[pairs[i] + 1] = (byte) pairs[i + 2];
        }
        return hints;
    }

    /** An ELF header: byte order (1 little, 2 big), then the type and machine bytes as stored. */
    private static byte[] elf(int order, int type0, int type1, int machine0, int machine1)
    {
        // Offsets 16 and 18 hold the ELF type and machine fields, and byte 5 is the ELF
        // data-encoding byte, where 1 means little-endian and 2 big-endian.
        byte[] hints = header(0x7f, 'E', 16, type0, type1, 18, machine0, machine1);
        hints[2] = 'L';
        hints[3] = 'F';
        hints[5] = (byte) order;
        return hints;
    }

    private IBinaryObject read(byte[] content) throws IOException
    {
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        // The cast lets tests call object methods directly; a null result for a non-binary passes
        // through it unchanged.
        return (IBinaryObject) parser.getBinary(new Path(file.getPath()));
    }

    @Test
    public void recognisesCoffInEitherOrderAndListedElfMachines()
    {
        // The 0xC2 magic is accepted in either of the first two bytes, and its position is what
        // later decides the reported byte order.
        assertTrue(parser.isBinary(header(0xC2, 0x00), null));
        assertTrue(parser.isBinary(header(0x00, 0xC2), null));
        // Only machines the parser lists are accepted: machine 40 passes and machine 62 does not,
        // with everything else in the header identical.
        assertTrue(parser.isBinary(elf(1, 2, 0, 40, 0), null));
        assertFalse(parser.isBinary(elf(1, 2, 0, 62, 0), null));
        assertFalse(parser.isBinary("not a binary at all, just text".getBytes(), null));
        assertFalse(parser.isBinary(null, null));
    }

    @Test
    public void readsCpuByteOrderAndKindFromFiles() throws IOException
    {
        IBinaryObject coffExecutable = read(header(0xC2, 0x00, 18, 0x02, 0x01, 20, 0x99, 0x00));
        assertEquals("C6000", coffExecutable.getCPU());
        assertTrue(coffExecutable.isLittleEndian());
        assertEquals(IBinaryFile.EXECUTABLE, coffExecutable.getType());

        IBinaryObject coffObject = read(header(0x00, 0xC2, 20, 0x00, 0xA0));
        assertEquals("MSP430", coffObject.getCPU());
        assertFalse(coffObject.isLittleEndian());
        assertEquals(IBinaryFile.OBJECT, coffObject.getType());

        // With byte order 2 the fields are big-endian, so type 0x0002 and machine 0x008C are
        // stored high byte first.
        IBinaryObject elfExecutable = read(elf(2, 0, 2, 0, 140));
        assertEquals("C6000", elfExecutable.getCPU());
        assertFalse(elfExecutable.isLittleEndian());
        assertEquals(IBinaryFile.EXECUTABLE, elfExecutable.getType());

        // An unlisted machine value still yields a binary object, but with an empty CPU name
        // rather than null.
        assertEquals("", read(header(0x00, 0xC2, 20, 0x00, 0x42)).getCPU());
        assertNull(read("just some notes, no binary\n".getBytes()));
        // The byte-array overload with a null path throws IOException even for a header that
        // isBinary accepts.
        assertThrows(IOException.class, () -> parser.getBinary(header(0xC2, 0x00), null));
    }
}
