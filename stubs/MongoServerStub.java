/*
 * Stand-in for the MongoDB server, for running the realm on a machine without one: starts mongo-java-server's
 * in-memory backend on 127.0.0.1:27017 and inserts the user documents of a JSON file, one document a line,
 * into database mongo, collection users (the realm's defaults). It runs until the process is killed.
 * Run: java -cp CLASSPATH stubs/MongoServerStub.java USERS_FILE
 */
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Paths;

public class MongoServerStub {

    /**
     * Starts the server and imports the users.
     *
     * @param args
     *            the users file
     * @throws Exception
     *             if the server cannot start or the file cannot be read
     */
    public static void main(final String[] args) throws Exception {
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", 27017);
        final MongoClient client = new MongoClient();
        final DBCollection users = client.getDB("mongo").getCollection("users");
        for (final String line : Files.readAllLines(Paths.get(args[0]))) {
            if (!line.isBlank()) {
                users.insert((DBObject) JSON.parse(line));
            }
        }
        client.close();
        System.out.println("MongoDB stand-in on 127.0.0.1:27017, users: " + args[0]);
        Thread.currentThread().join();
    }
}
