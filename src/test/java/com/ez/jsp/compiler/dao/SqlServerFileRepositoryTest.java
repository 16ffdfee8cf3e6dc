/*
 * Tests the file repository on an in-memory H2 database in SQL Server mode. Each test gets a new
 * connection and a repository built for root /prj and project 1. Files are linked in memory by
 * relation objects shared by both ends, and saving one file stores every file its relations reach.
 * The tests cover lookups by id and by name, deletes, rollback of a failing call, the filtering of
 * files from another project, and the class's own main.
 */
package com.ez.jsp.compiler.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ez.jsp.compiler.Example;
import com.ez.jsp.compiler.graph.JspFile;
import com.ez.jsp.compiler.graph.JspRelation;
import com.ez.jsp.compiler.graph.JspRelationDirection;
import com.ez.jsp.compiler.graph.JspRelationType;

import java.sql.Connection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SqlServerFileRepositoryTest {

    private ConnectionFactory connections;
    private Connection con;
    private FileRepository repository;

    @Before
    public void open() throws Exception {
        connections = new ConnectionFactory(String.format(Example.DB_URL, "repository"), "sa", "******", "jsp");
        con = connections.create();
        // The last argument is compared with the number each JspFile carries as its fourth
        // constructor argument.
        repository = FileRepositoryFactory.create(con, "/prj", 1);
    }

    @After
    public void close() throws Exception {
        connections.close(con);
    }

    /**
     * Adds the same relation object to both ends, so saving page reaches the new file through
     * page's relations and the file can find page from its side.
     */
    private static JspFile include(JspFile page, String name) {
        JspFile f = new JspFile(name, "web/inc/", "UTF-8", 1);
        JspRelation r = new JspRelation(page, f, JspRelationType.StaticInclude, JspRelationDirection.Forward);
        page.addRelation(r);
        f.addRelation(r);
        return f;
    }

    private static JspFile find(List<JspFile> files, String name) {
        for (JspFile f : files) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void savesReadsAndDeletesFilesWithRelations() throws Exception {
        JspFile page = new JspFile("page.jsp", "web/", "UTF-8", 1);
        JspFile a = include(page, "a.jsp");
        JspFile b = include(page, "b.jsp");
        // Only page is saved, yet both includes and their relations come back with ids, so
        // saveFile follows relations to related files.
        repository.saveFile(page);

        assertNotNull(page.getId());
        assertNotNull(a.getId());
        assertNotNull(b.getId());
        assertNotNull(a.getAllRelations().get(0).getId());

        // The name is looked up without its extension, while the stored name keeps .jsp.
        JspFile byName = repository.getFile("page", "web/");
        assertEquals(page.getId(), byName.getId());
        assertEquals("page.jsp", byName.getName());
        assertEquals("UTF-8", byName.getEncoding());
        assertEquals(a, repository.getFile(a.getId()));

        List<JspRelation> relations = repository.getRelations(a);
        assertEquals(1, relations.size());
        assertEquals(page, relations.get(0).getStart());
        assertEquals(JspRelationType.StaticInclude, relations.get(0).getType());

        List<JspFile> all = repository.getAllFiles();
        assertEquals(3, all.size());
        assertEquals(2, find(all, "page.jsp").getAllRelations().size());
        assertEquals(1, find(all, "b.jsp").getAllRelations().size());

        // Deleting a.jsp also drops its relation, so page is left with only the relation to b.jsp.
        repository.deleteFile("a", "web/inc/");
        all = repository.getAllFiles();
        assertEquals(2, all.size());
        assertEquals(1, find(all, "page.jsp").getAllRelations().size());

        // Deleting every file also removes relations, so even the detached b object finds none.
        repository.deleteAllFiles();
        assertTrue(repository.getAllFiles().isEmpty());
        assertTrue(repository.getRelations(b).isEmpty());
    }

    /**
     * Each repository call commits or rolls back on its own. A failed delete leaves its earlier
     * relation delete undone, and a failed read returns null instead of throwing.
     */
    @Test
    public void failingCallIsRolledBackAndReturnsNull() throws Exception {
        JspFile page = new JspFile("page.jsp", "web/", "UTF-8", 1);
        JspFile a = include(page, "a.jsp");
        repository.saveFile(page);

        // deleteFile removes the relations, then fails on the missing metadata table.
        con.createStatement().execute("drop table metadata");
        repository.deleteFile("page", "web/");
        assertEquals(1, repository.getRelations(a).size());

        con.createStatement().execute("drop table files");
        assertNull(repository.getAllFiles());
    }

    /**
     * The relation to a file with project number 2 is stored, and getRelations returns it.
     * However, getAllFiles lists only this project's file, and that file is listed without the
     * relation.
     */
    @Test
    public void relationToAnotherProjectIsLeftOutOfAllFiles() throws Exception {
        JspFile page = new JspFile("page.jsp", "web/", "UTF-8", 1);
        JspFile other = new JspFile("other.jsp", "web/", "UTF-8", 2);
        JspRelation r = new JspRelation(page, other, JspRelationType.StaticInclude, JspRelationDirection.Forward);
        page.addRelation(r);
        other.addRelation(r);
        repository.saveFile(page);

        List<JspFile> all = repository.getAllFiles();
        assertEquals(1, all.size());
        assertTrue(all.get(0).getAllRelations().isEmpty());
        assertEquals(1, repository.getRelations(page).size());
    }

    @Test
    public void mainLooksUpFileAtConfiguredUrl() throws Exception {
        // There is no INIT here, so main's own connection to this URL neither reruns the schema
        // script nor clears the saved file.
        String url = "jdbc:h2:mem:main;MODE=MSSQLServer";
        // The database lives while this connection is open; main opens its own.
        ConnectionFactory setup = new ConnectionFactory(url + ";INIT=RUNSCRIPT FROM 'classpath:com/ez/jsp/compiler/dao/schema.sql'", "sa", "******", "jsp");
        // The setup connection stays open until the finally block, which keeps the in-memory
        // database alive while main runs.
        Connection c = setup.create();
        try {
            FileRepositoryFactory.create(c, "/home/user/work/jsp", 2).saveFile(new JspFile("test.jsp", "/home/user", "UTF-8", 2));
            System.setProperty("jsp.db.url", url);
            // main asserts that it finds the file, and tests run with assertions on.
            SqlServerFileRepository.main(new String[0]);
        } finally {
            // The property is cleared so no later test picks up this URL.
            System.clearProperty("jsp.db.url");
            setup.close(c);
        }
    }
}
