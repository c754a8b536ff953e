package mivomex;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Button;

/**
 * Starts one TaskMivoMex per data file and XML file.
 */
public class ProgressMonitorClass extends Task {

    private Button startButton;
    private BatchJobController batchJobController;
    private ArrayList<File> Files = new ArrayList<>();
    private ArrayList<File> Xmls = new ArrayList<>();
    private ArrayList<String> Extensions;
    private String Output;
    private String xsdSchemaFileName;
    DecimalFormat df = new DecimalFormat("0000");
    /**
     * The lock is shared by every TaskMivoMex for output messages and for .mat/.csv writes.
     */
    public static final Object lock = new Object(); // gemeinsames Lock für Ausgabe und Dateien

    /**
     * constructor
     */
    public ProgressMonitorClass(Button startButton,
            BatchJobController bjc,
            ArrayList<File> Files,
            ArrayList<File> Xmls,
            String xsdSchemaFileName,
            ArrayList<String> Extensions,
            String Output) {
        batchJobController = bjc;
        this.startButton = startButton;
        this.Files = Files; // datFile
        this.Xmls = Xmls; // xmlFile
        this.Output = Output;
        this.Extensions = Extensions; // mit den Extensions kann ich die richtige Ausgabedatei erzeugen
        this.xsdSchemaFileName = xsdSchemaFileName;
    }

    @Override
    protected Object call() throws Exception {
        int taskCounter = 0;
        // Up to ten pairs run at the same time. The remaining pairs wait in the pool's queue.
        final ExecutorService executor = Executors.newFixedThreadPool(10);
        List<Future<String[]>> list = new ArrayList<>();
        for (int files = 0; files < Files.size(); files++) {
            // Extensions is indexed like Xmls, so it needs at least as many entries.
            for (int suchen = 0; suchen < Xmls.size(); suchen++) {
                Future<String[]> future = executor.submit(
                        new TaskMivoMex("T" + df.format(taskCounter),
                                Files.get(files), /* datFile */
                                Xmls.get(suchen), /* xmlFile */
                                xsdSchemaFileName,
                                Extensions.get(suchen),
                                this,
                                Output));
                list.add(future);
                taskCounter++;
            }
        }
        // No new tasks are accepted after this, but queued ones still run. call() waits for each
        // and hands the result of each task that succeeded to the FX thread.
        executor.shutdown();
        for (Future<String[]> future : list) {
            final String[] results = future.get();
            if (results != null) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        sendResults(results);
                    }
                });
            }
        }

        return null;
    }

    /**
     * Reached on the FX thread, through Platform.runLater in TaskMivoMex.out.
     */
    public void writeOutput(String text) {
        batchJobController.writeToTextStatus(text);
    }

    public void sendResults(String[] results) {
        batchJobController.collectResults(results);
    }

}
