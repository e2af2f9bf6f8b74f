// Stand-in web server support: reads the tab-separated data files of stubs/data that stand in for the
// databases behind the hosts the app calls. Lines starting with '#' before the header are comments;
// the first other line names the columns; every later non-empty line is one row.
package standin.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Tsv {
    private Tsv() {
    }

    /** Rows of the file as column name -> cell maps, in file order. */
    static List<Map<String, String>> read(Path file, String... requiredColumns) {
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in data file not readable: " + file, e);
        }
        String[] header = null;
        List<Map<String, String>> rows = new ArrayList<>();
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (header == null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                header = line.split("\t", -1);
                continue;
            }
            if (line.isEmpty()) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            if (cells.length != header.length) {
                throw new IllegalStateException(file + ":" + (n + 1) + ": " + cells.length
                        + " cells, the header has " + header.length);
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int c = 0; c < header.length; c++) {
                row.put(header[c], cells[c]);
            }
            rows.add(Collections.unmodifiableMap(row));
        }
        if (header == null) {
            throw new IllegalStateException(file + ": no header line");
        }
        for (String column : requiredColumns) {
            boolean found = false;
            for (String h : header) {
                found |= h.equals(column);
            }
            if (!found) {
                throw new IllegalStateException(file + ": column " + column + " missing");
            }
        }
        return Collections.unmodifiableList(rows);
    }
}
