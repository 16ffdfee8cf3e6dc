/*
 * Runs one compilation from start to finish as a caller would. It opens an in-memory H2 repository
 * in SQL Server mode and wires a compiler to it. It then detects the page encoding, compiles the
 * page to Java, and prints the error count, the generated file's path and every recorded file with
 * its relations. The connection is closed whether or not compilation succeeds.
 */
package com.ez.jsp.compiler;

import com.ez.jsp.compiler.dao.ConnectionFactory;
import com.ez.jsp.compiler.dao.FileRepository;
import com.ez.jsp.compiler.dao.FileRepositoryFactory;
import com.ez.jsp.compiler.graph.JspFile;
import com.ez.jsp.compiler.graph.JspRelation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;

/**
 * Compiles one page the way a calling program does, on H2 in MSSQLServer mode, which stands in
 * for SQL Server. Arguments: root folder, page path under it, output folder.
 */
public class Example {

    /**
     * The %s names the in-memory database, so each caller that formats a different name gets its
     * own database. INIT runs the schema script from the classpath whenever a connection opens.
     */
    public static final String DB_URL = "jdbc:h2:mem:%s;MODE=MSSQLServer;"
            + "INIT=RUNSCRIPT FROM 'classpath:com/ez/jsp/compiler/dao/schema.sql'";

    public static void main(String[] args) throws Exception {
        String root = args[0], page = args[1], output = args[2];

        ConnectionFactory connections = new ConnectionFactory(String.format(DB_URL, "example"), "sa", "", "jsp");
        Connection con = connections.create();
        try {
            FileRepository repository = FileRepositoryFactory.create(con, root, 1);
            ErrorHandler errors = new Log4jErrorHandler();
            JspCompiler compiler = new JspCompiler();
            compiler.initialize(repository, errors, new DefaultFileResolver(root));

            InputStream in = new BufferedInputStream(new FileInputStream(new File(root, page)));
            try {
                // detectPageEncoding reads ahead and then resets the stream, as JspCompilerTest
                // checks, so the reader built on the next line still starts at the first byte of
                // the page.
                String encoding = compiler.detectPageEncoding(in);
                compiler.compile(page, new InputStreamReader(in, encoding), encoding, output);
            } finally {
                in.close();
            }
            compiler.destroy();

            System.out.println("Errors: " + errors.getErrorCount());
            // The page is the first resource of a new resolver, so its class id is 1.
            System.out.println("Generated: " + new File(output, "com/ez/jsp/_jsp1.java").getPath());
            // The folder part such as web/ is printed just before the file name. Each relation is
            // shown as its type followed by its start and end file names.
            for (JspFile f : repository.getAllFiles()) {
                System.out.println("File " + f.getId() + ": " + f.getPath() + f.getName());
                for (JspRelation r : f.getAllRelations()) {
                    System.out.println("    " + r.getType() + " " + r.getStart().getName() + " -> " + r.getEnd().getName());
                }
            }
        } finally {
            connections.close(con);
        }
    }
}
