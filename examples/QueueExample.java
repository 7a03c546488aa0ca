import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Connection;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;

/**
 * Sends two messages to queue1 and receives them, through the client library
 * and the server address of config/client.xml.
 */
public class QueueExample {

	public static void main(String[] args) throws Exception {
		Connection connection = new ConnectionImpl();
		Session session = connection.createSession();
		Receiver receiver = session.createReceiver("queue1");
		Sender sender = session.createSender("queue1");
		for (int i = 1; i <= 2; i++) {
			MessageServerBytesMessage message = new MessageServerBytesMessage();
			message.setStringProperty("NO", String.valueOf(i));
			message.writeBytes(("hello " + i).getBytes());
			message.onSend();
			sender.send(message);
		}
		for (int i = 1; i <= 2; i++) {
			MessageServerBytesMessage message = receiver.receive(5000);
			System.out.println("received message " + message.getStringProperty("NO") + ": "
					+ new String((byte[]) message.getAppBody()));
		}
		connection.stop();
		// the client's selector threads do not end by themselves
		System.exit(0);
	}

}
