/*
 * Shows a read-only Swing dialog describing one persistence configuration: its name and type, plus
 * either a file count and per-file message limit or a database driver and connection URL. The
 * no-argument constructor builds the form with all six rows. The bean constructor then calls
 * fillInfo, which fills in the name and type and hides the pair of rows that does not match the
 * type. Every text field is non-editable, and the close button disposes the dialog.
 */
package com.dc.messageserver.console;

import com.dc.messageserver.core.impl.config.DbPersistenceBean;
import com.dc.messageserver.core.impl.config.FilePersistenceBean;
import com.dc.messageserver.core.impl.config.PersistenceBean;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
*
* 持久化显示信息对话框
*
*/
public class PersistenceInfoDialog extends JDialog {
    
	private static final long serialVersionUID = 7173977700114229762L;
	/**
	 * Value fields, bound in the constructor: textField holds the name, textField_1 the type,
	 * textField_2 and textField_3 the file count and per-file message limit, and textField_4 and
	 * textField_5 the database driver and URL.
	 */
	private JTextField textField_5;
    private JTextField textField_4;
    private JTextField textField_3;
    private JTextField textField_2;
    private JTextField textField_1;
    private JTextField textField;
    /**
     * Labels for the four type-specific rows, kept as fields so fillInfo can hide them together
     * with their text fields; label_3 and label_4 belong to the file rows, label_5 and label_6 to
     * the database rows.
     */
    private JLabel label_3;
    private JLabel label_4;
    private JLabel label_5;
    private JLabel label_6;
    
    private void fillInfo(PersistenceBean bean){
    	String type = bean.getType();
    	this.textField.setText(bean.getName());
        this.textField_1.setText(type);
        // The type string decides both which rows are hidden and which subclass the bean is cast
        // to, so a "file" bean must be a FilePersistenceBean and a "db" bean a DbPersistenceBean,
        // or the cast throws ClassCastException. A null type throws NullPointerException here; any
        // other string leaves all six rows visible, with the four type-specific ones empty.
        if(type.equals("file")){
           this.label_5.setVisible(false);
           this.label_6.setVisible(false);
           this.textField_4.setVisible(false);
           this.textField_5.setVisible(false);
           FilePersistenceBean fileBean = (FilePersistenceBean)bean;
           this.textField_2.setText(String.valueOf(fileBean.getFiles()));
           this.textField_3.setText(String.valueOf(fileBean.getMessageNumber()));
        }else if(type.equals("db")){
           this.label_3.setVisible(false);
           this.label_4.setVisible(false);
           this.textField_2.setVisible(false);
           this.textField_3.setVisible(false);
           DbPersistenceBean dbBean = (DbPersistenceBean)bean;
           this.textField_4.setText(dbBean.getDriver());
           this.textField_5.setText(dbBean.getUrl());
        }
        
    }
    
    /**
     * 参数为持久化对象
     *
     */
    public PersistenceInfoDialog(PersistenceBean  bean){
    	// Builds the widgets first, because fillInfo writes into fields that are still null before
    	// this call.
    	this();
    	this.fillInfo(bean);
    }

   /**
    * Create the dialog
    */
    public PersistenceInfoDialog() {
        super();
        setTitle("持久化信息");
        setBounds(100, 100, 500, 193);

        // The form is a chain of nested BorderLayout panels: each panel puts one row in its NORTH
        // slot and the next panel in its CENTER, so rows stack top to bottom and the last panel
        // takes the leftover space.
        final JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        getContentPane().add(panel);

        final JPanel panel_1 = new JPanel();
        panel_1.setLayout(new BorderLayout());
        panel.add(panel_1, BorderLayout.NORTH);

        final JLabel label = new JLabel();
        label.setForeground(new Color(0, 0, 255));
        label.setText("持久化详细信息");
        panel_1.add(label);

        final JPanel panel_2 = new JPanel();
        panel_2.setLayout(new BorderLayout());
        panel.add(panel_2);

        final JPanel panel_3 = new JPanel();
        panel_3.setLayout(new BorderLayout());
        panel_2.add(panel_3, BorderLayout.NORTH);

        final JLabel label_1 = new JLabel();
        label_1.setText("持久化名称");
        panel_3.add(label_1, BorderLayout.WEST);
        // A preferred width of 120 lines up all value fields in one column; the zero height does
        // not matter because the WEST slot stretches the label to the row height.
        label_1.setPreferredSize(new Dimension(120, 0));

        textField = new JTextField();
        panel_3.add(textField);
        textField.setEditable(false);

        final JPanel panel_4 = new JPanel();
        panel_4.setLayout(new BorderLayout());
        panel_2.add(panel_4);

        final JPanel panel_5 = new JPanel();
        panel_5.setLayout(new BorderLayout());
        panel_4.add(panel_5, BorderLayout.NORTH);

        final JLabel label_2 = new JLabel();
        label_2.setText("持久化类型");
        panel_5.add(label_2, BorderLayout.WEST);
        label_2.setPreferredSize(new Dimension(120, 0));

        textField_1 = new JTextField();
        panel_5.add(textField_1);
        textField_1.setEditable(false);

        final JPanel panel_6 = new JPanel();
        panel_6.setLayout(new BorderLayout());
        panel_4.add(panel_6);

        final JPanel panel_7 = new JPanel();
        panel_7.setLayout(new BorderLayout());
        panel_6.add(panel_7, BorderLayout.NORTH);

        label_3 = new JLabel();
        label_3.setText("文件个数");
        panel_7.add(label_3, BorderLayout.WEST);
        label_3.setPreferredSize(new Dimension(120, 0));

        textField_2 = new JTextField();
        panel_7.add(textField_2);
        textField_2.setEditable(false);

        final JPanel panel_8 = new JPanel();
        panel_8.setLayout(new BorderLayout());
        panel_6.add(panel_8);

        final JPanel panel_9 = new JPanel();
        panel_9.setLayout(new BorderLayout());
        panel_8.add(panel_9, BorderLayout.NORTH);

        label_4 = new JLabel();
        label_4.setText("文件中最大消息数");
        panel_9.add(label_4, BorderLayout.WEST);
        label_4.setPreferredSize(new Dimension(120, 0));

        textField_3 = new JTextField();
        panel_9.add(textField_3);
        textField_3.setEditable(false);

        final JPanel panel_10 = new JPanel();
        panel_10.setLayout(new BorderLayout());
        panel_8.add(panel_10);

        final JPanel panel_11 = new JPanel();
        panel_11.setLayout(new BorderLayout());
        panel_10.add(panel_11, BorderLayout.NORTH);

        label_5 = new JLabel();
        label_5.setText("数据库驱动");
        panel_11.add(label_5, BorderLayout.WEST);
        label_5.setPreferredSize(new Dimension(120, 0));

        textField_4 = new JTextField();
        panel_11.add(textField_4);
        textField_4.setEditable(false);

        final JPanel panel_12 = new JPanel();
        panel_12.setLayout(new BorderLayout());
        panel_10.add(panel_12);

        final JPanel panel_13 = new JPanel();
        panel_13.setLayout(new BorderLayout());
        panel_12.add(panel_13, BorderLayout.NORTH);

        label_6 = new JLabel();
        label_6.setText("数据库连接");
        panel_13.add(label_6, BorderLayout.WEST);
        label_6.setPreferredSize(new Dimension(120, 0));

        textField_5 = new JTextField();
        panel_13.add(textField_5);
        textField_5.setEditable(false);

        final JPanel panel_14 = new JPanel();
        // With a null layout the button keeps the absolute bounds set below: at x 410 with width
        // 80 it ends at 490, inside the 500-pixel-wide dialog.
        panel_14.setLayout(null);
        panel_12.add(panel_14);

        final JButton button = new JButton();
        button.addMouseListener(new MouseAdapter() {

            // Closes on mouse press rather than on a completed click, and keyboard activation does
            // nothing because no ActionListener is registered.
            public void mousePressed(final MouseEvent e) {
            	dispose();
            }
        });
        button.setText("关闭");
        button.setBounds(410, 5, 80, 28);
        panel_14.add(button);
       }
}
