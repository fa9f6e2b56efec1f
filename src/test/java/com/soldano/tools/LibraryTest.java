/*
 * Checks Library lookups by path, by lid and by 852 a/b code pair against the sample site. It
 * covers lid, level as path depth, codes and name, and inSubtreeOf, which holds for a library
 * itself and for its ancestors.
 */
package com.soldano.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldano.Fixture;

import org.junit.Test;

public class LibraryTest {

    @Test
    public void findsLibrariesByLocationIdAndPair() throws Exception {
        Util u = Fixture.reset();
        Library lib = new Library(u);
        lib.set("/d1/s2/lib");
        assertEquals(3, lib.lid());
        assertEquals(3, lib.getLevel());
        assertEquals("s2 lib Library", lib.get852a() + " " + lib.get852b() + " " + lib.param("name"));

        // The code "S2" is given in upper case and still resolves to /d1/s2. An unknown pair gives
        // lid 0 rather than an exception.
        Library school = new Library(u, "S2", "s2");
        assertEquals("/d1/s2", school.location());
        assertEquals(2, school.getLevel());
        assertEquals(0, new Library(u, "s9", "lib").lid());

        Library other = new Library(u);
        other.set(4);
        Library district = new Library(u);
        district.set(1);
        assertEquals(1, district.getLevel());
        assertTrue(lib.inSubtreeOf(school) && school.inSubtreeOf(school) && school.inSubtreeOf(district));
        // A Library with nothing set lies in no subtree. A library at /d1/s3 is not under /d1/s2.
        assertFalse(school.inSubtreeOf(lib) || other.inSubtreeOf(school) || new Library(u).inSubtreeOf(district));
    }
}
