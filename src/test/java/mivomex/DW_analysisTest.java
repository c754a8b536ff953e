/*
 * Drives DW_analysis directly, both on the example files and on small inline inputs. The analyse
 * helper performs the steps in the order they depend on one another: readXML, einlesen, startTime,
 * buildOriginalJumpFile, then search. The tests then check hits, details, sorting, formula values
 * and their ulp-based precision lists, schema rejection with field defaults, and the exceptions
 * raised on short lines or unparsable times. Relative paths assume the working directory holds the
 * schema and the example folder.
 */
package mivomex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The analysis steps on the example and the rules they rest on.
 */
class DW_analysisTest {

    @TempDir
    Path dir;

    /**
     * Each call overwrites a.xml and a.dat in the same temp folder. It fails at once if the XML is
     * rejected.
     */
    DW_analysis analyse(String xml, String daten) throws Exception {
        DW_analysis any = new DW_analysis();
        // A relative path, resolved against the working directory.
        any.xsdFileName = "DWxmlSchema0.9.xsd";
        Path xmlFile = dir.resolve("a.xml");
        Files.writeString(xmlFile, xml);
        assertEquals(0, any.readXML(any, xmlFile.toFile(), true));
        any.path = Files.writeString(dir.resolve("a.dat"), daten).toFile();
        any.einlesen();
        any.startTime();
        any.buildOriginalJumpFile();
        any.search();
        return any;
    }

    @Test
    void stepsOfTheExample() throws Exception {
        DW_analysis any = analyse(Files.readString(Path.of("example/temp.xml")), Files.readString(Path.of("example/log.dat")));
        assertEquals(List.of("12:00:00.000;TEMP;20.5", "12:00:02.500;TEMP;21.0", "12:00:04.000;TEMP;19.5"), any.ausgabe(1));
        // The column numbers are 1-based: field 1 is the time and field 3 is the value.
        any.splitOne(any.getDelimiter(), new int[]{1, 3});
        assertEquals(List.of("12:00:00.000;20.5", "12:00:02.500;21.0", "12:00:04.000;19.5"), any.ausgabe(2));
        any.sortIt();
        assertEquals(List.of("12:00:00.000;20.5", "12:00:02.500;21.0", "12:00:04.000;19.5"), any.ausgabe(3));
        // Column 0 holds times, so each becomes seconds after the first line's time; for example
        // "12:00:02.500" gives 2.5. Column 1 parses as numbers.
        any.createCalcItems(0, "");
        any.createCalcItems(1, "");
        List<String> ergebnis = any.calcIt();
        assertEquals("0.0;68.9", ergebnis.get(0));
        // Only the prefix is checked, so a trailing digit from double rounding does not fail the
        // test.
        assertTrue(ergebnis.get(1).startsWith("2.5;69.8"));
        assertEquals("4.0;67.1", ergebnis.get(2));
        assertTrue(Collections.max(any.getCalcGenauigkeitOutput()) < 0.01);

        // The delimiter is a space and there are no search keys, so the single line is a hit. With
        // t=1 and x=2 the result is 2e15+1, whose ulp is 0.25; that pushes the output precision
        // above 0.01, while the inputs' ulps stay tiny.
        any = analyse("<analysis><delimiter> </delimiter><formula>x*1e15+t</formula></analysis>", "1 2\n");
        any.createCalcItems(0, "");
        any.createCalcItems(1, "");
        // Double.toString switches to E notation for values of 1e7 and above.
        assertEquals(List.of("1.0 2.000000000000001E15"), any.calcIt());
        assertTrue(Collections.max(any.getCalcGenauigkeitOutput()) >= 0.01);
        assertTrue(Collections.max(any.getCalcGenauigkeitInput()) < 0.01);
    }

    @Test
    void readXmlChecksTheSchema() throws Exception {
        DW_analysis any = new DW_analysis();
        any.xsdFileName = "DWxmlSchema0.9.xsd";
        File xml = dir.resolve("b.xml").toFile();
        // The first two are well-formed, so the schema rejects them; the third is not well-formed.
        // readXML returns -1 before it sets any field, so the getters below only see the valid
        // read.
        for (String kaputt : new String[]{"<analysis><formula>x</formula></analysis>",
            "<analysis><delimiter>;</delimiter><sortArt>3</sortArt></analysis>", "<analysis><delimiter>"}) {
            Files.writeString(xml.toPath(), kaputt);
            assertEquals(-1, any.readXML(any, xml, true), kaputt);
        }
        Files.writeString(xml.toPath(), "<analysis><delimiter>,</delimiter></analysis>");
        assertEquals(0, any.readXML(any, xml, true));
        // Missing elements read as "", and a missing sortArt reads as 0.
        assertEquals(List.of(), any.getsearchList());
        assertEquals(",", any.getDelimiter());
        assertEquals("", any.getsearchColumnNumber());
        assertEquals(0, any.getSortArt());
        assertEquals("", any.getFormula());
    }

    @Test
    void searchSortAndTheirErrors() throws Exception {
        // The "." is quoted, so it splits literally. sortArt 2 sorts in descending order, giving
        // "c", then "b.1", then "a.2".
        DW_analysis any = analyse("<analysis><delimiter>.</delimiter><sortArt>2</sortArt></analysis>", "b.1\na.2\nc\n");
        assertEquals(List.of("b.1", "a.2", "c"), any.ausgabe(1));
        any.sortIt();
        assertEquals(List.of("c", "b.1", "a.2"), any.ausgabe(3));
        // "c" has a single field, so the 1-based column 2 has no field to read.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> any.splitOne(".", new int[]{2}));

        String zeit = "<analysis><delimiter>;</delimiter><timeFormat>HH:mm:ss</timeFormat></analysis>";
        // startTime parses the first field, "start", as HH:mm:ss.
        assertThrows(ParseException.class, () -> analyse(zeit, "start;1\n"));
    }
}
