/*
 * A Swing panel connects to a message server through an RMIClient, shows its queues as a tree, and
 * lets a user view a queue, add or delete one, and refresh its message count. The constructor
 * calls init first, which gets the client, builds the QueueNode tree from MBean names and their
 * attributes, and collects the persistence names. The constructor then builds the tree and a form
 * of stacked fields. Selecting a queue fills the form read-only through readStatus, while the
 * popup "Add queue" item switches it to input through clear and writeStatus. The Add button runs
 * addDataValidate, formatValidate and uniqueValidate in that order before calling client.addQueue,
 * and the handlers share currSelectionNode, model, client, persistentNames and persistenceBean.
 */
package com.dc.messageserver.console;

import com.dc.messageserver.core.impl.config.PersistenceBean;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * The panel keeps the connection, the tree model and the form widgets as fields, so every listener
 * below reads and changes the same state.
 */
public class View extends javax.swing.JPanel {

    private JLabel label_9;
    private JLabel label_8;
    private JLabel label_7;
    private JLabel label_6;
    private JLabel label_5;
    private JLabel label_4;
    private JLabel label_3;
    private JLabel label_2;
    private JLabel label_1;
    private JLabel label;

    private static final long serialVersionUID = 1L;

    /**
     * Built by init from the server's MBeans; it stays null if init fails before reaching that
     * step, and the tree is built from it in the constructor.
     */
    private TreeModel model = null;

    /**
     * Set once by init and then used by every add, delete and refresh handler.
     */
    RMIClient client = null;

    /**
     * The only protocol the form offers, so protocolComboBox always holds "tcp".
     */
    String[] protocal = {"tcp"};

    /**
     * Both values are set by the constructor before init runs, because init uses them to connect
     * and to title the login dialog.
     */
    private String host = "";
    private int port = 0;

    /**
     * These strings equal String.valueOf of a boolean, so a node's isPersistent() result can be
     * selected directly and Boolean.valueOf turns the selection back into a boolean.
     */
    String[] persistentStatus = {"false","true"};
    /**
     * Filled by init from the keys of persistenceNameMap, in that map's iteration order; it
     * becomes the item list of persistenceComboBox whenever "true" is chosen.
     */
    String [] persistentNames ;//持久层Bean名字
    /**
     * Maps each persistence name to its bean; setSelectPersistenceBean looks up the combo box's
     * selection here.
     */
    private Map<String, PersistenceBean> persistenceNameMap;//持久层

    /**
     * Connects, builds the tree model and gathers the persistence names. Each checked exception,
     * and NullPointerException, is caught and its stack trace printed, so a failure leaves model
     * and persistentNames as far as they had been set.
     */
    public void init() {

        try {
            // With messageserver.xml on the context class path the client is obtained from host
            // and port alone; otherwise a dialog asks for a username and password first.
            if (Thread.currentThread().getContextClassLoader().getResource("messageserver.xml") != null) {
                client = RMIClient.getRMIClient(host, port);
            } else {
                // no messageserver.xml at hand (the applet): ask for the <jmxcontext> username and password
                JTextField username = new JTextField();
                JPasswordField password = new JPasswordField();
                // showMessageDialog blocks until the user closes it, so both fields hold the typed
                // values when they are read on the next line.
                JOptionPane.showMessageDialog(null, new Object[] {"Username", username, "Password", password},
                        "Log in to " + host + ":" + port, JOptionPane.QUESTION_MESSAGE);
                client = RMIClient.getInstance(host, port, username.getText(), new String(password.getPassword()));
            }
            //客户端连接服务器在页面上添加连接服务信息的信息操作
            List<ObjectName> list = client.getMBeanNameList();

            // Its user object is set from the first MBean name's domain, so the root is labelled
            // with that domain.
            QueueNode rootNode = new QueueNode();

            for (ObjectName listName : list) {
                String domainName = listName.getDomain();
                if (rootNode.getUserObject() == null) {
                    rootNode.setUserObject(domainName);
                }

                // Only names that have a "name" key property become queue nodes; all others are
                // passed over.
                Hashtable<String, String> map = listName.getKeyPropertyList();

                if (map.containsKey("name")) {

                    String MBName = listName.getKeyPropertyList().get("name");

                    /* 移除服务管理器节点, broker连接服务节点, 持久层节点*/
                    if (MBName.equals("queueManager") || MBName.startsWith("broker") || MBName.equals("persistence")) {
                        continue;
                    }

                    QueueNode childNode = new QueueNode();

                    // Each attribute is stored on the node as a name and string pair;
                    // String.valueOf turns a null attribute value into the text "null".
                    AttributeList attriList = client.getAttributes(listName);

                    for (int i = 0; i < attriList.size(); i++) {

                        Attribute attribute = (Attribute) attriList.get(i);
                        String name = attribute.getName();
                        String value = String.valueOf(attribute.getValue());
                        childNode.setProperties(name, value);
                    }

                    // The tree shows the MBean's name property as the node label.
                    childNode.setUserObject(MBName);
                    rootNode.add(childNode);

                }
            }
            model = new TreeModel(rootNode);

            // Names are copied from the map's key set into an array so the persistence combo box
            // can use them as its model.
            persistenceNameMap = client.getPersistences();

            List<String> nameList =new ArrayList<String>();
            Iterator<?> iterator = persistenceNameMap.keySet().iterator();
            /**收集持久层名字*/
            while (iterator.hasNext()) {
                String persistenceName = (String) iterator.next();
                nameList.add(persistenceName);
            }
            persistentNames = nameList.toArray(new String[nameList.size()]);


        } catch (MalformedObjectNameException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InstanceNotFoundException e) {
            e.printStackTrace();
        } catch (IntrospectionException e) {
            e.printStackTrace();
        } catch (ReflectionException e) {
            e.printStackTrace();
        } catch (MBeanException e) {
            e.printStackTrace();
        }
    }

    /**
     * One listener object handles every popup trigger on the tree.
     */
    private void initMenu(JTree tree) {

        MousePopupListener mPopupListener = new MousePopupListener();
        tree.addMouseListener(mPopupListener);

    }

    /**
     * Shows a context menu for the selected tree node: "Add queue" on the root, "Delete queue" on
     * any other node.
     */
    class MousePopupListener extends MouseAdapter {

        private JPopupMenu popup;

        /**
         * The popup check runs on press, click and release because Swing reports isPopupTrigger on
         * a different mouse event depending on the platform.
         */
        public void mousePressed(MouseEvent e) {
            checkPopup(e);
        }

        public void mouseClicked(MouseEvent e) {
            checkPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            checkPopup(e);
        }

        /**
         * The menu acts on the tree's current selection, not on the node under the pointer, and
         * nothing is shown when no node is selected.
         */
        private void checkPopup(MouseEvent e) {

            if (e.isPopupTrigger()) {
                JTree tree = (JTree) e.getSource();
                QueueNode selectionNode = (QueueNode) tree.getLastSelectedPathComponent();
                if (selectionNode == null) {
                    return;
                }
                // A new menu is built on each trigger, so its items always match the node selected
                // at that moment.
                popup = new JPopupMenu();
                if (selectionNode.getRoot() != null && selectionNode.isRoot()) {
                    JMenuItem add = null;
                    popup.add(add = new JMenuItem("Add queue"));
                    add.setHorizontalTextPosition(SwingConstants.RIGHT);
                    add.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // The form goes on the right with Add shown and Refresh hidden. clear
                            // runs before writeStatus, so writeStatus's defaults of 10000 for max
                            // depth and 5 for thread pool are not wiped.
                            splitPane.setRightComponent(scrollPane_1);
                            button.setVisible(true);
                            button_1.setVisible(false);
                            clear();
                            writeStatus();
                        }
                    });
                } else {
                    JMenuItem delete = null;
                    popup.add(delete = new JMenuItem("Delete queue"));
                    delete.setHorizontalTextPosition(SwingConstants.RIGHT);
                    delete.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // currSelectionNode is the node the selection listener last recorded;
                            // it is the same node checkPopup found selected.
                            QueueNode node = getCurrSelectionNode();
                            String queueName = node.getQueueName();
                            try {

                                // The node leaves the tree only when the server reports success;
                                // after removal the model is reloaded and the right pane goes back
                                // to the empty placeholder.
                                boolean state = client.deleteQueue(queueName);
                                if(state) {
                                    node.removeFromParent();
                                    model.reload();
                                    clear();
                                    splitPane.setRightComponent(scrollPane_2);
                                    JOptionPane.showMessageDialog(null, "Queue deleted.", "Delete queue", JOptionPane.INFORMATION_MESSAGE, null);
                                }else {
                                    // A false result leaves both the tree and the form unchanged.
                                    JOptionPane.showMessageDialog(null, "The queue was not deleted: is a client connected to it?", "Delete queue", JOptionPane.INFORMATION_MESSAGE, null);
                                }

                            } catch (InstanceNotFoundException e1) {
                                e1.printStackTrace();
                            } catch (MBeanException e1) {
                                e1.printStackTrace();
                            } catch (ReflectionException e1) {
                                e1.printStackTrace();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                }

                tree.add(popup);
                // Opens the menu at the pointer position, in tree coordinates.
                popup.show(tree, e.getX(), e.getY());
            }
        }
    }

    /**
     * textField is the queue name, _1 max length, _2 max depth, _3 thread pool, _6 host, _7 port,
     * _8 connector and _10 message count. label_11 is the form title, label_10 labels the message
     * count, button is Add, button_1 is Refresh and button_2 opens the persistence info dialog.
     */
    private JTextField textField = null;
    private JTextField textField_1 = null;
    private JTextField textField_2 = null;
    private JTextField textField_3 = null;
    private JComboBox persistentComboBox = null;
    private JComboBox protocolComboBox = null;
    private JTextField textField_6 = null;
    private JTextField textField_7 = null;
    private JTextField textField_8 = null;
    private JComboBox persistenceComboBox = null;
    private JTextField textField_10 = null;
    private JLabel label_11 = null;
    private JLabel label_10 = null;
    private JTree nodeTree;
    private JButton button;
    private JButton button_1;
    private JButton button_2;

    /**
     * The node whose details are shown, or the root when it is selected. The Add button adds new
     * queues under it, and Delete and Refresh act on it.
     */
    private QueueNode currSelectionNode;

    /**
     * Shows a queue read-only: every input is locked, and the message count row, hidden in add
     * mode, is shown again.
     */
    private void readStatus() {
        textField.setEditable(false);
        textField_1.setEditable(false);
        textField_2.setEditable(false);
        textField_3.setEditable(false);
        persistentComboBox.setEnabled(false);
        protocolComboBox.setEnabled(false);
        textField_6.setEditable(false);
        textField_7.setEditable(false);
        textField_8.setEditable(false);
        persistenceComboBox.setEnabled(false);
        textField_10.setEditable(false);
        textField_10.setVisible(true);
        label_10.setVisible(true);
        label_11.setText("Queue details");
        label_11.setVerticalTextPosition(SwingConstants.CENTER);

    }

    /**
     * Turns the form into a new-queue form with defaults: empty max length, depth 10000, thread
     * pool 5, not persistent. The connector stays locked because the queue-name key listener fills
     * it, and the message count row is hidden since a new queue has no count.
     */
    private void writeStatus() {
        textField.setEditable(true);
        textField_1.setEditable(true);
        textField_1.setText("");
        textField_2.setEditable(true);
        textField_2.setText("10000");
        textField_3.setEditable(true);
        textField_3.setText("5");
        persistentComboBox.setEnabled(true);
        // Selecting "false" also fires the persistent box's listener, which empties the
        // persistence choices and disables the Info button.
        persistentComboBox.setSelectedItem("false");
        protocolComboBox.setEnabled(true);
        textField_6.setEditable(true);
        textField_7.setEditable(true);
        textField_8.setEditable(false);
        textField_10.setVisible(false);
        label_10.setVisible(false);
        label_11.setText("New queue");
    }

    /**
     * Empties the form's text fields; the protocol and persistence combo boxes are left as they
     * are.
     */
    private void clear() {
        textField.setText("");
        textField_1.setText("");
        textField_2.setText("");
        textField_3.setText("");
        persistentComboBox.setSelectedItem(false);
        textField_6.setText("");
        textField_7.setText("");
        textField_8.setText("");
        textField_10.setText("");
    }

    private QueueNode getCurrSelectionNode() {
        return currSelectionNode;
    }

    /**
     * scrollPane_2 is an empty placeholder shown when nothing or the root is selected;
     * scrollPane_1 holds the queue form and, like splitPane, is created in the constructor.
     */
    JScrollPane scrollPane_2 = new JScrollPane();
    JScrollPane scrollPane_1 = null;
    JSplitPane splitPane = null;


    //选择的持久层Bean
    private  PersistenceBean persistenceBean;


    /**
     * A name that is not a key of persistenceNameMap leaves persistenceBean null, and the Info
     * dialog is then opened with null.
     */
    private void setSelectPersistenceBean(String name) {
        this.persistenceBean = persistenceNameMap.get(name);
    }

    private PersistenceBean getSelectPersistenceBean() {
        return persistenceBean;
    }


    /**
     * Create the panel.
     */
    public View(String host, int port) {
        // host and port must be set before init, and init must run before the JTree is built,
        // because the tree is created from model.
        this.host = host;
        this.port = port;
        init();
        setLayout(new BorderLayout());
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        add(panel);
        splitPane = new JSplitPane();
        // The tree gets the left 150 pixels, and the right side swaps between the form and the
        // empty placeholder.
        splitPane.setDividerLocation(150);
        panel.add(splitPane, BorderLayout.CENTER);
        JScrollPane scrollPane = new JScrollPane();
        splitPane.setLeftComponent(scrollPane);


        nodeTree = new JTree(model);
        // Any selection change puts the buttons in view mode, with Add hidden and Refresh shown,
        // before the selected node is checked.
        nodeTree.addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent e) {

                button.setVisible(false);
                button_1.setVisible(true);

                JTree tree = (JTree) e.getSource();
                QueueNode selectionNode = (QueueNode) tree.getLastSelectedPathComponent();
                // A null selection, for example after the selected node was removed, leaves the
                // form as it is.
                if (selectionNode == null) {
                    return;
                }

                // Any node that is not the root is a queue, and its stored properties are copied
                // into the form fields.
                if (selectionNode.getRoot() == null || !selectionNode.isRoot()) {
                    splitPane.setRightComponent(scrollPane_1);
                    textField.setText(selectionNode.getQueueName());
                    textField_1.setText(String.valueOf(selectionNode.getMaxMessageLength()));
                    textField_2.setText(String.valueOf(selectionNode.getQueueDepeth()));
                    textField_3.setText(String.valueOf(selectionNode.getTransferThreadPoolSize()));
                    // setSelectedItem fires the persistent box's action listener, which replaces
                    // persistenceComboBox's model. This step must come before the next one so that
                    // the persistence name is chosen from the right list.
                    persistentComboBox.setSelectedItem(String.valueOf((selectionNode.isPersistent())));
                    //显示持久化Bean
                    if(selectionNode.isPersistent()){
                        persistenceComboBox.setSelectedItem(selectionNode.getPersistentName());
                    }else {
                        persistenceComboBox.setSelectedItem("");
                    }

                    protocolComboBox.setSelectedItem(selectionNode.getQueueProtocal());
                    textField_6.setText(selectionNode.getQueueHost());
                    textField_7.setText(String.valueOf(selectionNode.getQueuePort()));
                    textField_8.setText(selectionNode.getConnectorName());
                    textField_10.setText(String.valueOf(selectionNode.getMessageCount()));
                    // The node is recorded before readStatus so that the Refresh and Delete
                    // handlers act on the node being shown.
                    currSelectionNode = selectionNode;
                    readStatus();
                } else {
                    // With the root selected, the form is cleared and hidden, but the root is
                    // still recorded because "Add queue" adds under currSelectionNode.
                    currSelectionNode = selectionNode;
                    splitPane.setRightComponent(scrollPane_2);
                    clear();
                }

            }

        });

        scrollPane.setViewportView(nodeTree);

        initMenu(nodeTree);

        // The form is a vertical stack of rows. Each row panel sits NORTH in its parent and the
        // rest of the stack goes CENTER, so the rows pile up from the top.
        scrollPane_1 = new JScrollPane();
        splitPane.setRightComponent(scrollPane_2);
        JPanel panel_1 = new JPanel();
        // Zero rows with one column lets the grid grow one row per added component.
        GridLayout gridLayout = new GridLayout();
        gridLayout.setColumns(1);
        gridLayout.setRows(0);
        panel_1.setLayout(gridLayout);
        scrollPane_1.setViewportView(panel_1);
        JPanel panel_2 = new JPanel();
        panel_2.setFocusCycleRoot(true);
        panel_2.setLayout(new BorderLayout());
        panel_1.add(panel_2);
        JPanel panel_26 = new JPanel();
        panel_26.setLayout(new BorderLayout());
        panel_2.add(panel_26);
        JPanel panel_8 = new JPanel();
        panel_26.add(panel_8, BorderLayout.NORTH);
        panel_8.setLayout(new BorderLayout());
        label = new JLabel();
        // Every label is given the same preferred width of 100 so the input fields line up in one
        // column.
        label.setPreferredSize(new Dimension(100, 0));
        label.setText("Queue name");
        panel_8.add(label, BorderLayout.WEST);
        textField = new JTextField();

        // Each key release copies the whole queue name into the connector field, so the connector
        // always starts equal to the name and any separate edit of it is overwritten by the next
        // keystroke in the name.
        textField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                textField_8.setText(textField.getText());
            }

        });

        panel_8.add(textField, BorderLayout.CENTER);
        JPanel panel_3 = new JPanel();
        panel_26.add(panel_3);
        panel_3.setLayout(new BorderLayout());
        JPanel panel_4 = new JPanel();
        panel_4.setLayout(new BorderLayout());
        panel_3.add(panel_4, BorderLayout.NORTH);
        label_1 = new JLabel();
        label_1.setPreferredSize(new Dimension(100, 0));
        label_1.setText("Max length");
        label_1.setHorizontalAlignment(SwingConstants.LEFT);
        panel_4.add(label_1, BorderLayout.WEST);
        textField_1 = new JTextField();
        panel_4.add(textField_1, BorderLayout.CENTER);
        JPanel panel_5 = new JPanel();
        panel_5.setFocusCycleRoot(true);
        panel_5.setLayout(new BorderLayout());
        panel_3.add(panel_5, BorderLayout.CENTER);
        JPanel panel_6 = new JPanel();
        panel_6.setLayout(new BorderLayout());
        panel_5.add(panel_6, BorderLayout.NORTH);
        label_2 = new JLabel();
        label_2.setPreferredSize(new Dimension(100, 0));
        label_2.setText("Max depth");
        panel_6.add(label_2, BorderLayout.WEST);
        textField_2 = new JTextField();
        panel_6.add(textField_2, BorderLayout.CENTER);
        JPanel panel_7 = new JPanel();
        panel_7.setLayout(new BorderLayout());
        panel_5.add(panel_7, BorderLayout.CENTER);
        JPanel panel_9 = new JPanel();
        panel_9.setLayout(new BorderLayout());
        panel_7.add(panel_9, BorderLayout.NORTH);
        label_3 = new JLabel();
        label_3.setPreferredSize(new Dimension(100, 0));
        label_3.setText("Thread pool");
        panel_9.add(label_3, BorderLayout.WEST);
        textField_3 = new JTextField();
        panel_9.add(textField_3, BorderLayout.CENTER);
        JPanel panel_10 = new JPanel();
        panel_10.setLayout(new BorderLayout());
        panel_7.add(panel_10, BorderLayout.CENTER);
        JPanel panel_11 = new JPanel();
        panel_11.setLayout(new BorderLayout());
        panel_10.add(panel_11, BorderLayout.NORTH);
        label_8 = new JLabel();
        panel_11.add(label_8, BorderLayout.WEST);
        label_8.setPreferredSize(new Dimension(100, 0));
        label_8.setText("Connector");
        textField_8 = new JTextField();
        panel_11.add(textField_8);
        JPanel panel_12 = new JPanel();
        panel_12.setLayout(new BorderLayout());
        panel_10.add(panel_12, BorderLayout.CENTER);
        JPanel panel_13 = new JPanel();
        panel_13.setLayout(new BorderLayout());
        panel_12.add(panel_13, BorderLayout.NORTH);
        label_5 = new JLabel();
        label_5.setPreferredSize(new Dimension(100, 0));
        panel_13.add(label_5, BorderLayout.WEST);
        label_5.setText("Protocol");
        // The protocol box lists only the values in protocal.
        protocolComboBox = new JComboBox(protocal);
        panel_13.add(protocolComboBox, BorderLayout.CENTER);
        JPanel panel_14 = new JPanel();
        panel_14.setLayout(new BorderLayout());
        panel_12.add(panel_14, BorderLayout.CENTER);
        JPanel panel_15 = new JPanel();
        panel_15.setLayout(new BorderLayout());
        panel_14.add(panel_15, BorderLayout.NORTH);
        label_6 = new JLabel();
        label_6.setPreferredSize(new Dimension(100, 0));
        label_6.setText("Host");
        panel_15.add(label_6, BorderLayout.WEST);
        textField_6 = new JTextField();
        panel_15.add(textField_6, BorderLayout.CENTER);
        JPanel panel_16 = new JPanel();
        panel_16.setLayout(new BorderLayout());
        panel_14.add(panel_16, BorderLayout.CENTER);
        JPanel panel_17 = new JPanel();
        panel_17.setLayout(new BorderLayout());
        panel_16.add(panel_17, BorderLayout.NORTH);
        label_7 = new JLabel();
        label_7.setPreferredSize(new Dimension(100, 0));
        label_7.setText("Port");
        panel_17.add(label_7, BorderLayout.WEST);
        textField_7 = new JTextField();
        panel_17.add(textField_7, BorderLayout.CENTER);
        JPanel panel_18 = new JPanel();
        panel_18.setLayout(new BorderLayout());
        panel_16.add(panel_18, BorderLayout.CENTER);
        JPanel panel_19 = new JPanel();
        panel_19.setLayout(new BorderLayout());
        panel_18.add(panel_19, BorderLayout.NORTH);
        label_4 = new JLabel();
        panel_19.add(label_4, BorderLayout.WEST);
        label_4.setPreferredSize(new Dimension(100, 0));
        label_4.setText("Persistent");
        persistentComboBox = new JComboBox(persistentStatus);
        // "true" fills the persistence box from persistentNames, enables it and the Info button,
        // and selects the first name if there is one. Any other value leaves a single empty entry
        // and disables Info.
        persistentComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JComboBox JcomboBox = (JComboBox) e.getSource();
                //是否持久化
                String selectedText = JcomboBox.getSelectedItem().toString();
                if(Boolean.valueOf(selectedText)){
                    // Replacing the model drops the old selection, which is why the first name is
                    // selected again right after.
                    persistenceComboBox.setModel(new DefaultComboBoxModel<String>(persistentNames));
                    button_2.setEnabled(true);
                    persistenceComboBox.setEnabled(true);
                    if (persistentNames.length > 0) {
                        persistenceComboBox.setSelectedItem(persistentNames[0]);
                    }
                }else {
                    persistenceComboBox.setModel(new DefaultComboBoxModel<String>(new String[]{""}));
                    button_2.setEnabled(false);
                }

            }
        });
        panel_19.add(persistentComboBox);

        JPanel panel_20 = new JPanel();
        panel_20.setLayout(new BorderLayout());
        panel_18.add(panel_20, BorderLayout.CENTER);
        JPanel panel_21 = new JPanel();
        panel_21.setLayout(new BorderLayout());
        panel_20.add(panel_21, BorderLayout.NORTH);
        label_9 = new JLabel();
        label_9.setPreferredSize(new Dimension(100, 0));
        label_9.setText("Persistence");
        panel_21.add(label_9, BorderLayout.WEST);
        persistenceComboBox = new JComboBox();
        // Each selection in the persistence box records the matching bean for the Info dialog.
        persistenceComboBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                JComboBox JcomboBox = (JComboBox) e.getSource();
                //持久化bean
                String selectType = JcomboBox.getSelectedItem().toString();

                setSelectPersistenceBean(selectType);
            }
        });
        panel_21.add(persistenceComboBox, BorderLayout.CENTER);

        button_2 = new JButton();

        button_2.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent e) {
                // The dialog shows whichever bean was last chosen in the persistence box, and
                // closing its window disposes it.
                final PersistenceInfoDialog dialog = new PersistenceInfoDialog(getSelectPersistenceBean());
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        dialog.dispose();
                    }
                });
                dialog.setVisible(true);
             }
         });



        button_2.setText("Info");
        panel_21.add(button_2, BorderLayout.EAST);




        JPanel panel_22 = new JPanel();
        panel_22.setLayout(new BorderLayout());
        panel_20.add(panel_22, BorderLayout.CENTER);
        JPanel panel_23 = new JPanel();
        panel_23.setLayout(new BorderLayout());
        panel_22.add(panel_23, BorderLayout.NORTH);
        label_10 = new JLabel();
        // The message count label is drawn in bold red so the live count stands out from the queue
        // settings.
        label_10.setForeground(new Color(255, 0, 0));
        label_10.setFont(new Font("", Font.BOLD, 12));
        label_10.setPreferredSize(new Dimension(100, 0));
        label_10.setText("Messages");
        panel_23.add(label_10, BorderLayout.WEST);

        textField_10 = new JTextField();
        panel_23.add(textField_10, BorderLayout.CENTER);
        JPanel panel_24 = new JPanel();
        panel_24.setLayout(new BorderLayout());
        panel_22.add(panel_24, BorderLayout.SOUTH);
        button = new JButton();

        // Each validator returns a buffer that is exactly "true" when its checks pass; otherwise
        // the buffer holds the joined error messages, which are shown. For example, an empty name
        // with everything else valid shows "Queue name is required.". The later validators parse
        // text with Long and Integer, so they run only after the earlier ones pass.
        button.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                String flag = addDataValidate().toString().trim();
                String info = "true";
                if (flag.equals(info)) {
                    flag = formatValidate().toString().trim();
                    if (flag.equals(info)) {
                        flag = uniqueValidate().toString().trim();
                        if (flag.equals(info)) {

                            // When reached through "Add queue" this is the root, so the new queue
                            // becomes a child of the root.
                            QueueNode node = getCurrSelectionNode();
                            String queueName = textField.getText();
                            String maxMessageLength = textField_1.getText();
                            String queueDepeth = textField_2.getText();
                            String transferThreadPoolSize = textField_3.getText();
                            String isPersistent = persistentComboBox.getSelectedItem().toString();

                            String queueProtocal = protocolComboBox.getSelectedItem().toString();
                            String queueHost = textField_6.getText();
                            String queuePort = textField_7.getText();
                            String connectorName = textField_8.getText();
                            //持久层bean
                            String persistentName = "";
                            if(Boolean.valueOf(isPersistent)){
                                persistentName = persistenceComboBox.getSelectedItem().toString();
                            }

                            try {
                                // Arguments go in the order addQueue takes them, with depth before
                                // max length; the two trailing values are always sent as 0L and
                                // "".
                                boolean status = client.addQueue(queueName,
                                        Long.valueOf(queueDepeth),
                                        Long.valueOf(maxMessageLength),
                                        Integer.valueOf(transferThreadPoolSize),
                                        Boolean.valueOf(isPersistent),
                                        queueProtocal, queueHost,
                                        Integer.valueOf(queuePort), connectorName,persistentName,
                                        0L, "");

                                // On success a local node is built from the same form values and
                                // added, so the tree matches the server without reloading the
                                // MBeans. The buttons go back to view mode and the form is cleared
                                // and hidden.
                                if (status) {
                                    QueueNode addNode = new QueueNode();
                                    addNode.setUserObject(queueName);
                                    addNode.setQueueName(queueName);
                                    addNode.setMaxMessageLength(Long.valueOf(maxMessageLength));
                                    addNode.setQueueDepeth(Long.valueOf(queueDepeth));
                                    addNode.setTransferThreadPoolSize(Integer.valueOf(transferThreadPoolSize));
                                    addNode.setPersistent(Boolean.valueOf(isPersistent));
                                    addNode.setQueueProtocal(queueProtocal);
                                    addNode.setQueueHost(queueHost);
                                    addNode.setQueuePort(Integer.valueOf(queuePort));
                                    addNode.setConnectorName(connectorName);
                                    addNode.setPersistentName(persistentName);
                                    node.add((addNode));
                                    model.reload();
                                    button.setVisible(false);
                                    button_1.setVisible(true);
                                    JOptionPane.showMessageDialog(null, "Queue added.", "Add queue", JOptionPane.INFORMATION_MESSAGE, null);
                                    clear();
                                    splitPane.setRightComponent(scrollPane_2);
                                } else {
                                    JOptionPane.showMessageDialog(null, "The queue was not added.", "Add queue", JOptionPane.INFORMATION_MESSAGE, null);
                                }

                            } catch (InstanceNotFoundException e1) {
                                e1.printStackTrace();
                            } catch (MalformedObjectNameException e1) {
                                e1.printStackTrace();
                            } catch (NumberFormatException e1) {
                                // The validators have already checked these numbers against fixed
                                // digit patterns, for example at most nine digits for the long
                                // values, so parsing them succeeds here.
                                e1.printStackTrace();
                            } catch (MBeanException e1) {
                                e1.printStackTrace();
                            } catch (ReflectionException e1) {
                                e1.printStackTrace();
                            } catch (NullPointerException e1) {
                                e1.printStackTrace();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }

                        } else {
                            JOptionPane.showMessageDialog(null, flag, "Add queue", JOptionPane.INFORMATION_MESSAGE, null);
                        }
                    } else {
                        JOptionPane.showMessageDialog(null, flag, "Add queue", JOptionPane.INFORMATION_MESSAGE, null);
                    }
                } else {
                    JOptionPane.showMessageDialog(null, flag, "Add queue", JOptionPane.INFORMATION_MESSAGE, null);
                }
            }
        });

        button.setText("Add");
        button.setVisible(false);
        panel_24.add(button, BorderLayout.EAST);

        JPanel panel_25 = new JPanel();
        panel_25.setLayout(new BorderLayout());
        panel_24.add(panel_25, BorderLayout.CENTER);
        button_1 = new JButton();
        // Refresh asks the server for the shown queue's current message count and writes it to the
        // node and to the field.
        button_1.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {

                QueueNode node = getCurrSelectionNode();
                String queueName = node.getQueueName();
                long count = 0L;
                try {
                    count = client.getMessageCount(queueName);

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // The node stores the count as an int, so the long is narrowed here, while the
                // field shows the long value.
                node.setMessageCount((int) count);
                textField_10.setText(String.valueOf(count));
            }
        });
        button_1.setText("Refresh");
        panel_25.add(button_1, BorderLayout.EAST);
        JPanel panel_27 = new JPanel();
        panel_27.setLayout(new BorderLayout());
        panel_2.add(panel_27, BorderLayout.NORTH);
        // The form title, set to "Queue details" by readStatus and "New queue" by writeStatus.
        label_11 = new JLabel();
        label_11.setForeground(new Color(0, 0, 255));
        label_11.setFont(new Font("", Font.BOLD, 12));
        panel_27.add(label_11, BorderLayout.CENTER);

    }

    /*验证队列名称和端口号是否已存在*/
    private StringBuffer uniqueValidate() {
        // Checks the new name and port against every direct child of the root. Each clash adds its
        // own message: an existing "q1" on port 9000, with "q1" and 9000 entered, gives both the
        // name and the port message.
        boolean valid = true;
        StringBuffer buf = new StringBuffer();

        String t7 = textField_7.getText();
        String qName = textField.getText().trim();
        QueueNode rootNode = (QueueNode) model.getRoot();
        int count = rootNode.getChildCount();

        for (int i = 0; i < count; i++) {
            QueueNode node = (QueueNode) rootNode.getChildAt(i);

            if (qName.equals(node.getQueueName())) {
                buf.append(qName + " already exists. ");
                valid = false;
            }

            // Integer.valueOf cannot fail on the port here, because formatValidate, which runs
            // first, has already matched it against a digits-only pattern.
            if (node.getQueuePort() == Integer.valueOf(t7)) {
                buf.append(node.getQueueName() + " already uses port " + t7 + ". ");
                valid = false;
            }
        }

        // "true" is added only when no clash was found, so callers can compare the trimmed buffer
        // with "true".
        if (valid) {
            buf.append("true");
        }
        return buf;
    }

    /*队列属性格式验证*/
    private StringBuffer formatValidate() {
        // Checks that the form values have the right shape; all failed checks are reported
        // together, and the port range is checked only when every pattern matched.
        boolean valid = true;
        StringBuffer buf = new StringBuffer();
        String t = textField.getText().trim();
        if (t.startsWith("broker")) {
            buf.append("A queue name must not start with broker. ");
            valid = false;
        }


        String t1 = textField_1.getText();
        // Max length and max depth must be 1 to 999999999 with no leading zero: "10000" passes,
        // while "0" and "010" fail.
        if (!t1.matches("[1-9]\\d{0,8}")) {
            buf.append("Max length must be a positive number. ");
            valid = false;
        }

        String t2 = textField_2.getText();
        if (!t2.matches("[1-9]\\d{0,8}")) {
            buf.append("Max depth must be a positive number. ");
            valid = false;
        }

        String t3 = textField_3.getText();
        // Thread pool accepts one to four digits, so 0 to 9999, leading zeros included.
        if (!t3.matches("\\d{1,4}")) {
            buf.append("Thread pool must be a number. ");
            valid = false;
        }

        String t6 = textField_6.getText();
        if (!t6.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")) {
            buf.append("Host must be an IPv4 address. ");
            valid = false;
        }

        String t7 = textField_7.getText();
        // The pattern allows 1 to 99999; the range check below rejects values above 65535, so
        // "70000" matches here but fails there.
        if (!t7.matches("[1-9]\\d{0,4}")) {
            buf.append("Port must be a number. ");
            valid = false;
        }


        if (valid) {
            // The value is known to be digits only, so parsing cannot fail at this point.
            double portNumber = Long.valueOf(t7);
            if (portNumber > 65535) {
                buf.append("Port must be at most 65535. ");
            } else {
                buf.append("true");
            }
        }
        return buf;
    }

    /*队列的属性空属性验证*/
    private StringBuffer addDataValidate() {
        // Checks that each required text field is filled, collecting one message per empty field.
        // The combo boxes are not checked, and the connector counts as filled once a queue name
        // has been typed, because the name's key listener copies it there.
        boolean valid = true;
        StringBuffer buf = new StringBuffer();
        if (textField.getText() == null || textField.getText().equals("")) {
            buf.append("Queue name is required. ");
            valid = false;
        }

        if (textField_1.getText() == null || textField_1.getText().equals("")) {
            buf.append("Max length is required. ");
            valid = false;
        }

        if (textField_2.getText() == null || textField_2.getText().equals("")) {
            buf.append("Max depth is required. ");
            valid = false;
        }

        if (textField_3.getText() == null || textField_3.getText().equals("")) {
            buf.append("Thread pool is required. ");
            valid = false;
        }

        if (textField_6.getText() == null || textField_6.getText().equals("")) {
            buf.append("Host is required. ");
            valid = false;
        }

        if (textField_7.getText() == null || textField_7.getText().equals("")) {
            buf.append("Port is required. ");
            valid = false;
        }
        String t8 = textField_8.getText();
        if (t8 == null || t8.equals("")) {
            buf.append("Connector is required. ");
            valid = false;
        }

        // As with the other validators, "true" is added only when every field was filled.
        if (valid) {
            buf.append("true");
        }
        return buf;
    }
}
