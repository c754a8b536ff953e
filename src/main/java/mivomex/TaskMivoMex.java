/*
 * Processes one data file against one XML description on a worker thread and writes the outcome
 * beside the data file. call drives a fresh DW_analysis through fixed steps: read and validate the
 * XML, read the data, get the start time and search. It then optionally splits columns, sorts and
 * calculates, with each step replacing the result lines from the one before. Most steps catch
 * their own exceptions, report them and let the run go on, while a failure outside those catches
 * ends the task with null. Status lines reach the FX thread through out, and .mat and .csv writes
 * are serialized on the lock every task uses.
 */
package mivomex;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

/**
 * Processes one data file with one XML file.
 */
public class TaskMivoMex implements Callable<String[]> {

    /**
     * Created anew in each call, so tasks do not share analysis state.
     */
    private DW_analysis any;
    private final File datFile, xmlFile;
    private final String extension;
    private ProgressMonitorClass progressMonitorClass;
    private final String Output;
    private final String id;
    private final String xsdSchemaFileName;
    private TextArea unsichtbaresTextArea = new TextArea();
    /**
     * Precision values from the calculation at or above this limit produce a warning.
     */
    private final double gleitkommaGenauigkeit = 0.01;

    /**
     * constructor
     */
    public TaskMivoMex(String id,
            File datFile,
            File xmlFile,
            String xsdSchemaFileName,
            String extension,
            ProgressMonitorClass progressMonitorClass,
            String Output) {
        this.id = id;
        this.datFile = datFile;
        this.xmlFile = xmlFile;
        this.extension = extension;
        this.progressMonitorClass = progressMonitorClass;
        this.Output = Output;
        this.xsdSchemaFileName = xsdSchemaFileName;
    }

    @Override
    public String[] call() {
        try {
            List<String> ergebnisList = new ArrayList<>();
            String ergebnis = "";
            int[] column;

            out("(01)Datafile: " + datFile.getName());
            out("(02)XML File: " + xmlFile.getName());
            out("(03)Extension: " + extension);

            any = new DW_analysis();
            any.xsdFileName = xsdSchemaFileName;

            // reading xml-file
            try {
                out("(04)...reading XML File: " + xmlFile.getName());
                // A return of -1 means validation failed; the exception thrown for it is caught
                // just below, so it is only reported and processing continues.
                int ret = any.readXML(any, xmlFile, true); // der API-Aufruf von readXML
                if (ret == -1) {
                    // readXML hat einen Wert von -1 zurückgegeben --> Validation error
                    throw new Exception("error by validation of xml file");
                }
            } catch (Exception e) {
                out("ERROR reading the XML-File! : " + e);
            }

            // reading datfile
            any.path = datFile;
            try {
                out("(05)...reading Datafile: " + datFile.getName());
                any.einlesen();
                // herausfinden, mit welchem Bereich ich eigentlich arbeite und dem dataset den entsprechenden Wert zuweisen
                // 0= komplette Datei ||| 1= nur bereich zwischen zwei schlüssel searchKey und searchList
                any.dataset = 0;
                if (any.getsearchList().isEmpty()) {
                    any.dataset = 1;
                    if (any.getsearchList().isEmpty()) {
                        // wenn du hier angekommen bist, hast du beides Möglichkeiten geprüft --> nur komplette Datei
                        any.dataset = 0;
                    }
                }
            } catch (Exception e) {
                out("ERROR reading the Datafile! : " + e);
            }

            // get time of dat-file
            try {
                out("(06)...get starttime: " + datFile.getName());
                any.startTime();
            } catch (Exception e) {
                out("ERROR reading starttime! : " + e);
            }
            // Outside any inner try: an exception here goes to the outer catch and the task
            // returns null.
            any.buildOriginalJumpFile();

            // search
            try {
                out("(07a)...searching");
                any.search();
                // This search result is kept if the detail or sort step below fails, since each
                // assigns ergebnisList only after its own work succeeds.
                ergebnisList = any.ausgabe(1);
            } catch (Exception e) {
                out("ERROR while searching! : " + e);
            }

            // details
            if (!(any.getsearchColumnNumber().equals(""))) {
                try {
                    // Column numbers are comma separated: 2,5 gives column {2, 5}. A part that is
                    // not an integer throws NumberFormatException, which is reported below, and
                    // the search result stays.
                    String[] splitter = any.getsearchColumnNumber().split(",");
                    column = new int[splitter.length];
                    for (int i = 0; i < splitter.length; i++) {
                        column[i] = Integer.valueOf(splitter[i]);
                    }

                    any.splitOne(any.getDelimiter(), column);
                    ergebnisList = any.ausgabe(2);
                } catch (Exception e) {
                    out("ERROR at details!\nConversion : " + e);
                }
            }

            // sortieren
            if (any.getSortArt() != 0) {
                try {
                    any.sortIt();
                    ergebnisList = any.ausgabe(3);
                } catch (Exception e) {
                    out("ERROR at details!\nConversion : " + e);
                }
            }

            // calculating
            boolean warningMessages = false;
            if (!any.getFormula().equals("")) {
                out("(07b)...calculating");
                try {
                    // The start time is read again before calculating.
                    any.startTime();
                } catch (Exception e) {
                    out("ERROR at startzeit!\nConversion : " + e);
                }
                any.createCalcItems(0, "");
                any.createCalcItems(1, "");

                // calculation
                ergebnisList = any.calcIt();

                // calcIt runs outside the inner try, so its exceptions end the task; an empty
                // result is only reported.
                if (ergebnisList.size() == 0) {
                    out("(07c)...no values to calculate");
                }

                // Meldungen ausgeben, wenn Werte die Rechengenauigkeit überschreiten
                if ((Collections.max(any.getCalcGenauigkeitInput())) >= gleitkommaGenauigkeit
                        || (Collections.max(any.getCalcGenauigkeitOutput())) >= gleitkommaGenauigkeit) {
                    // Collections.max throws on an empty list, which would end the task through
                    // the outer catch. The larger of the two maxima is reported: input 0.02 and
                    // output 0.005 pass the 0.01 limit and report 0.02 [input]; on a tie the input
                    // value is shown.
                    if ((Collections.max(any.getCalcGenauigkeitInput()))
                            >= (Collections.max(any.getCalcGenauigkeitOutput()))) {
                        out("WARNING precision of the greatest value is "
                                + (Collections.max(any.getCalcGenauigkeitInput())) + " [input]");
                    } else {
                        out("WARNING precision of the greatest value is "
                                + (Collections.max(any.getCalcGenauigkeitOutput())) + " [output]");
                    }
                }

            }

            // StringBuilder für die Ausgabe
            StringBuilder buf = new StringBuilder();
            // Lines are joined with CRLF, including after the last line.
            for (String zeile : ergebnisList) {
                buf.append(zeile);
                buf.append("\r\n");
            }
            ergebnis = buf.toString();

            // Output is the id of the chosen radio button; any other value writes no file and
            // still ends as success.
            switch (Output) {
                case "jRadioButtonText": {
                    out("(08)...File: " + datFile.getParentFile() + File.separator + extension + "_" + datFile.getName() + " is created");
                    // Text output goes next to the data file as extension_name; for example,
                    // extension A and run1.dat give A_run1.dat.
                    File newPath = new File(datFile.getParentFile() + File.separator + extension + "_" + datFile.getName());
                    any.saveAsTextMatCsv("Textfile(*.txt)", newPath, ergebnis, "", false);
                    break;
                }
                case "jRadioButtonMatlab": {
                    out("(08)...File: " + datFile.getParentFile() + File.separator + datFile.getName().substring(0, datFile.getName().length() - 4) + ".mat is created");
                    // The last four characters are dropped as the suffix, so run1.dat becomes
                    // run1.mat. The name depends only on the data file, so tasks pairing the same
                    // data file with different XML files write to the same .mat, hence the lock.
                    File newPath = new File(datFile.getParentFile() + File.separator + datFile.getName().substring(0, datFile.getName().length() - 4) + ".mat");
                    // Dateiausgabe synchronisieren
                    synchronized (ProgressMonitorClass.lock) {
                        any.saveAsTextMatCsv("Matlab(*.mat)", newPath, ergebnis, extension, true);
                    }
                    break;
                }
                case "jRadioButtonCsv": {
                    out("(08)...File: " + datFile.getParentFile() + File.separator + "conclusion_allLogfiles.csv is created");
                    out("(08)...File: " + datFile.getParentFile() + File.separator + datFile.getName().substring(0, datFile.getName().length() - 4) + ".csv is created");
                    // The path passed on carries the extension prefix; the messages above also
                    // name a conclusion_allLogfiles.csv in the same folder, and the write holds
                    // the shared lock.
                    File newPath = new File(datFile.getParentFile() + File.separator + extension + "_" + datFile.getName());
                    // Dateiausgabe synchronisieren
                    synchronized (ProgressMonitorClass.lock) {
                        any.saveAsTextMatCsv("CSV(*.csv)", newPath, ergebnis, extension, true);
                    }
                    break;
                }
            }

            // Only a request to the JVM to collect garbage.
            System.gc();
            out("-----");
            out("(09a)succeeded :: end");
            // Success value: the data file name without its last four characters and the number of
            // result lines; for example, run1.dat with 12 lines gives {run1, 12}.
            return (new String[]{datFile.getName().substring(0, datFile.getName().length() - 4),
                String.valueOf(ergebnisList.size())}); // Erfolg: Dateiname + Ergebnis zurückgeben

        } catch (Exception ex) {
            out("-----");
            out("(09c)failed :: end");
            out("(09cc)Exception " + ex.toString());
            // null marks failure; ProgressMonitorClass forwards only non-null results.
            return null;
        }
    }

    /**
     * Runs on the worker thread and only posts the message; writeOutput runs later on the FX
     * thread with the id prefix, for example T0003 :: (05)...reading Datafile. The lock is the one
     * held during .mat and .csv writes, so a task posting a message waits while another task
     * writes.
     */
    private void out(final String Text) {
        synchronized (ProgressMonitorClass.lock) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // progressMonitorClass entspricht der calling function
                    progressMonitorClass.writeOutput(id + " :: " + Text + "\n");
                }
            });
        }
    }

}
