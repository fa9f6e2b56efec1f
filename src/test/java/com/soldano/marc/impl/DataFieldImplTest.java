/*
 * Exercises the subfield helpers of DataFieldImpl on one 852 whose subfields carry padding and
 * blanks, then the holding check, then removing subfields while walking them.
 */
package com.soldano.marc.impl;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.marc4j.marc.Subfield;

public class DataFieldImplTest {
    private static final MarcFactoryImpl F = new MarcFactoryImpl();

    @Test
    public void subfieldData() {
        DataFieldImpl f = (DataFieldImpl) F.newDataField("852", ' ', ' ', "h", " FIC SMI ", "k", "  ", "h", "B", "p", " ");
        assertEquals(" FIC SMI ", f.getSubfieldData('h', false));
        assertEquals("FIC SMI", f.getSubfieldData('h', true));
        assertEquals("", f.getSubfieldData('z', true));
        // The two $h are trimmed and joined by a space: " FIC SMI " and "B" give "FIC SMI B".
        assertEquals("FIC SMI B", f.getSubfieldsData('h', true));
        assertEquals("", f.getSubfieldsData('z', true));
        // Shelving keeps only each value's first word ("FIC"), and the blank $k is dropped once
        // trimmed.
        assertEquals(List.of("FIC", "B"), f.getSubfieldsData(Set.of("h", "k"), true, true));
        // $p is " ", which becomes empty after trimming, so the field is not a holding.
        assertFalse(f.isValidHolding());
        f.getSubfield('p').setData("B1");
        assertTrue(f.isValidHolding());
        assertFalse(((DataFieldImpl) F.newDataField("850", ' ', ' ', "p", "B1")).isValidHolding());

        // getSubfields('h') returns a new list, so removing from the field does not disturb the
        // loop. Four subfields minus two $h leaves two.
        for (Subfield sf : f.getSubfields('h')) {
            f.removeSubfield(sf);
        }
        assertEquals(2, f.countSubfields());
    }
}
