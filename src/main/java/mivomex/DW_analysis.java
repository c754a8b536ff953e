package mivomex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import us.hebi.matlab.mat.format.Mat5;
import us.hebi.matlab.mat.types.MatFile;

/**
 * Analysis of one data file by one XML definition: search, details, sort and formula.
 */
public class DW_analysis {

    public String xsdFileName;
    public File path;
    /**
     * 0 = the whole data file.
     */
    public int dataset;
    private final List<String> searchList = new ArrayList<>();
    private String delimiter = "", searchColumnNumber = "", timeFormat = "", formula = "";
    private int sortArt;
    private List<String> zeilen, jumpFile, treffer, details = new ArrayList<>(), sortiert;
    /**
     * The lines of the latest stage: hits, details or sorted.
     */
    private List<String> letzteStufe;
    /**
     * Start time in milliseconds, 0 without a time format.
     */
    private long startzeit;
    private final Map<Integer, List<Double>> calcItems = new HashMap<>();
    private final List<Double> calcGenauigkeitInput = new ArrayList<>(List.of(0.0));
    private final List<Double> calcGenauigkeitOutput = new ArrayList<>(List.of(0.0));

    /**
     * Reads the XML file into any. Returns -1 when the file is not well-formed or, with validate,
     * breaks the schema xsdFileName; else 0.
     */
    public int readXML(DW_analysis any, File xmlFile, boolean validate) throws Exception {
        Element root;
        try {
            if (validate) {
                SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(xsdFileName))
                        .newValidator().validate(new StreamSource(xmlFile));
            }
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile).getDocumentElement();
        } catch (SAXException e) {
            return -1;
        }
        NodeList keys = root.getElementsByTagName("searchKey");
        for (int i = 0; i < keys.getLength(); i++) {
            any.searchList.add(keys.item(i).getTextContent());
        }
        any.delimiter = text(root, "delimiter");
        any.searchColumnNumber = text(root, "searchColumnNumber");
        String sort = text(root, "sortArt");
        any.sortArt = sort.isEmpty() ? 0 : Integer.parseInt(sort.trim());
        any.timeFormat = text(root, "timeFormat");
        any.formula = text(root, "formula");
        return 0;
    }

    private static String text(Element root, String name) {
        NodeList list = root.getElementsByTagName(name);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent();
    }

    private static String[] felder(String zeile, String delimiter) {
        return zeile.split(Pattern.quote(delimiter), -1);
    }

    public void einlesen() throws IOException {
        zeilen = Files.readAllLines(path.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * The first field of the first line, parsed with the time format.
     */
    public void startTime() throws ParseException {
        startzeit = timeFormat.isEmpty() ? 0
                : new SimpleDateFormat(timeFormat).parse(felder(zeilen.get(0), delimiter)[0]).getTime();
    }

    public void buildOriginalJumpFile() {
        jumpFile = new ArrayList<>(zeilen);
    }

    /**
     * The lines that contain any search key; every line without keys.
     */
    public void search() {
        treffer = new ArrayList<>();
        for (String zeile : jumpFile) {
            if (searchList.isEmpty() || searchList.stream().anyMatch(zeile::contains)) {
                treffer.add(zeile);
            }
        }
        letzteStufe = treffer;
    }

    /**
     * For each hit, the fields at the 1-based numbers in column, joined with the delimiter.
     */
    public void splitOne(String delimiter, int[] column) {
        details = new ArrayList<>();
        for (String zeile : treffer) {
            String[] felder = felder(zeile, delimiter);
            StringJoiner teile = new StringJoiner(delimiter);
            for (int c : column) {
                teile.add(felder[c - 1]);
            }
            details.add(teile.toString());
        }
        letzteStufe = details;
    }

    /**
     * Sorts the details, else the hits: sortArt 1 ascending, 2 descending.
     */
    public void sortIt() {
        sortiert = new ArrayList<>(details.isEmpty() ? treffer : details);
        sortiert.sort(sortArt == 2 ? Comparator.reverseOrder() : Comparator.naturalOrder());
        letzteStufe = sortiert;
    }

    /**
     * The lines of stage n: 1 hits, 2 details, 3 sorted.
     */
    public List<String> ausgabe(int n) {
        return n == 1 ? treffer : n == 2 ? details : sortiert;
    }

    /**
     * Field column (0 = first) of each line of the latest stage: a number, else a time in format
     * (the XML's time format when "") in seconds since the start time.
     */
    public void createCalcItems(int column, String format) throws ParseException {
        SimpleDateFormat zeitFormat = new SimpleDateFormat(format.isEmpty() ? timeFormat : format);
        List<Double> items = new ArrayList<>();
        for (String zeile : letzteStufe) {
            String feld = felder(zeile, delimiter)[column];
            try {
                items.add(Double.valueOf(feld));
            } catch (NumberFormatException e) {
                items.add((zeitFormat.parse(feld).getTime() - startzeit) / 1000.0);
            }
        }
        calcItems.put(column, items);
    }

    /**
     * The formula for each line, t = item of column 0, x = item of column 1: "t;value".
     */
    public List<String> calcIt() {
        Expression expression = new ExpressionBuilder(formula).variables("t", "x").build();
        List<Double> t = calcItems.get(0), x = calcItems.get(1);
        List<String> ergebnis = new ArrayList<>();
        for (int i = 0; i < t.size(); i++) {
            double wert = expression.setVariable("t", t.get(i)).setVariable("x", x.get(i)).evaluate();
            calcGenauigkeitInput.add(Math.ulp(t.get(i)));
            calcGenauigkeitInput.add(Math.ulp(x.get(i)));
            calcGenauigkeitOutput.add(Math.ulp(wert));
            ergebnis.add(t.get(i) + delimiter + wert);
        }
        return ergebnis;
    }

    /**
     * Writes content as "Textfile(*.txt)", "Matlab(*.mat)" (a char variable named extension) or
     * "CSV(*.csv)" (beside the data file, plus a line in conclusion_allLogfiles.csv).
     */
    public void saveAsTextMatCsv(String type, File file, String content, String extension, boolean append) throws IOException {
        switch (type) {
            case "Textfile(*.txt)":
                schreiben(file, content, append);
                break;
            case "Matlab(*.mat)":
                MatFile mat = append && file.exists() ? Mat5.readFromFile(file) : Mat5.newMatFile();
                Mat5.writeToFile(mat.addArray(extension, Mat5.newString(content)), file);
                break;
            case "CSV(*.csv)":
                String name = path.getName();
                schreiben(new File(file.getParentFile(), name.substring(0, name.length() - 4) + ".csv"),
                        extension + "\r\n" + (delimiter.isEmpty() ? content : content.replace(delimiter, ";")), append);
                schreiben(new File(file.getParentFile(), "conclusion_allLogfiles.csv"),
                        name + ";" + extension + ";" + (content.split("\r\n", -1).length - 1) + "\r\n", append);
                break;
        }
    }

    private static void schreiben(File file, String text, boolean append) throws IOException {
        try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8, append)) {
            writer.write(text);
        }
    }

    public List<String> getsearchList() {
        return searchList;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public String getsearchColumnNumber() {
        return searchColumnNumber;
    }

    public int getSortArt() {
        return sortArt;
    }

    public String getFormula() {
        return formula;
    }

    public List<Double> getCalcGenauigkeitInput() {
        return calcGenauigkeitInput;
    }

    public List<Double> getCalcGenauigkeitOutput() {
        return calcGenauigkeitOutput;
    }
}
