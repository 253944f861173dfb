/*
 * Copies a text file line by line, passing each line through a WSToCharConverter that replaces
 * every occurrence of the given character with '|', and writes each result as a line of the output
 * file. The output writer is opened before the try, so the output file is created or truncated
 * even if the input file cannot be opened. Readers and writers are closed in the finally block.
 */
package com.ralnovik.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

public class TextFileWsCharConverter
{
    public static void convert(char wsChar, String inputFileName,
        String outputFileName) throws Exception
    {
        File inputFile = new File(inputFileName);
        File outputFile = new File(outputFileName);
        FileWriter writer = new FileWriter(outputFile);
        PrintWriter pw = new PrintWriter(writer);
        FileReader inputReader = null;
        BufferedReader reader = null;
        try
        {
            inputReader = new FileReader(inputFile);
            reader = new BufferedReader(inputReader);

            // One converter serves every line, because it holds only the two characters and no
            // per-line state.
            WSToCharConverter converter = new WSToCharConverter(wsChar, '|');
            String line = reader.readLine();
            while (line != null)
            {
                line = converter.convert(line);
                pw.println(line);
                System.out.println();
                line = reader.readLine();
            }
        }
        finally
        {
            pw.close();
            writer.close();
            if (inputReader != null)
            {
                reader.close();
                inputReader.close();
            }
        }
    }

}
