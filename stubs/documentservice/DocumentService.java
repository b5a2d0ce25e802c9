package documentservice;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.encoding.Base64;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.transport.http.SimpleAxisServer;

/**
 * Stand-in for the SOAP document service (see README.md), on Axis 1.4's own HTTP server on localhost.
 * Each document is a folder under the storage folder, holding its pages as page1.jpg, page2.jpg, ...
 * Arguments: PORT STORAGE_FOLDER; the end point is http://localhost:PORT/axis/services/DocumentService
 */
public class DocumentService {

	private static File storage;

	public String[] initDocument(long caseId, String name) throws IOException {
		File document = Files.createTempDirectory(storage.toPath(), caseId + "-").toFile();
		return new String[] {"file", document.getName()};
	}

	public void addDocumentPage(String storageType, String storageId, long caseId, String page) throws IOException {
		File document = new File(storage, storageId);
		if (!"file".equals(storageType) || !storageId.startsWith(caseId + "-") || !document.isDirectory())
			throw new IOException("No document " + storageType + ":" + storageId + " for case " + caseId);
		File file = new File(document, "page" + (document.list().length + 1) + ".jpg");
		Files.write(file.toPath(), Base64.decode(page));
	}

	public static void main(String[] args) throws Exception {
		storage = new File(args[1]);
		storage.mkdirs();
		SOAPService service = new SOAPService(new RPCProvider());
		service.setOption("className", DocumentService.class.getName());
		service.setOption("allowedMethods", "*");
		SimpleProvider config = new SimpleProvider();
		config.deployService("DocumentService", service);
		SimpleAxisServer server = new SimpleAxisServer();
		server.setMyConfig(config);
		server.setServerSocket(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()));
		server.start(false);
	}
}
