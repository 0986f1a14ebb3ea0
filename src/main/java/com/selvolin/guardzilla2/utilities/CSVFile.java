/*
 * Reads comma-separated lines from a stream and groups the rows by the value in one chosen column.
 * read() consumes and closes the stream, so each instance can be read once.
 */
package com.selvolin.guardzilla2.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CSVFile {
    private final InputStream inputStream;
    private final int _keyColumn;

    public CSVFile(InputStream inputStream, int keyColumn) {
        this.inputStream = inputStream;
        _keyColumn = keyColumn;
    }

    /**
     * Splits each line on every comma, with no quote handling; "a,b,c" with key column 1 goes into
     * the list under "b". Rows keep file order within a key, and a row with too few fields throws
     * ArrayIndexOutOfBoundsException.
     */
    public HashMap<String, List<String[]>> read() {
        HashMap<String, List<String[]>> map = new HashMap<String, List<String[]>>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            String csvLine;
            while ((csvLine = reader.readLine()) != null) {
                String[] row = csvLine.split(",");
                if(map.containsKey(row[_keyColumn]))
                {
                    map.get(row[_keyColumn]).add(row);
                }
                else
                {
                   List<String[]> list = new ArrayList<String[]>();
                   list.add(row);
                   map.put(row[_keyColumn], list);
                }
            }
        } catch (IOException ex) {
            // Read and close errors come out as unchecked RuntimeExceptions carrying the original
            // message.
            throw new RuntimeException("Error in reading CSV file: " + ex);
        }  finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new RuntimeException("Error while closing input stream: " + e);
            }
        }
        return map;
    }
}
