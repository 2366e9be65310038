/*
 * A modal Swing dialog collects a device's address, admin user name, admin password, https mode
 * and remote-install password, then adds a new DeviceContext to the shared GuiTableModel unless
 * the model already contains an equal one. The constructor stores the model and builds every
 * component and both layouts in initComponents. The OK and Cancel buttons are bound through the
 * application framework's action map to okButtonAction and cancelButtonAction, and Enter or Escape
 * typed in any of the four text fields calls the same two methods. Both password fields start out
 * holding a placeholder token in light gray, and okButtonAction turns an unchanged token into a
 * null password. The mouse handlers select that token on click so typing replaces it, and they
 * switch the text colour between black and gray.
 */
package cyrevel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

/**
 * The dialog registers itself as the key and mouse listener of its own fields, so every field
 * event arrives in the handlers below and is told apart by comparing the event source with the
 * fields.
 */
public class NewDeviceDialog extends JDialog implements KeyListener, MouseListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Placeholder preloaded into both password fields. It is compared by equals in okButtonAction
	 * and mouseExited, so a user who types exactly these fourteen asterisks is treated as having
	 * entered no password.
	 */
	private final String defaultPwdToken = "**************";

	/** Creates new form NewDeviceDialog */
    public NewDeviceDialog(JFrame parent, GuiTableModel model) {
        // The true flag makes the dialog modal, so showing it blocks input to the parent frame
        // until dispose is called by OK or Cancel.
        super(parent, true);
        this.getContentPane().setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        this.setPreferredSize(new Dimension(238,298));

        // The model is only used by okButtonAction. A null model gets through construction but
        // throws NullPointerException at model.contains when OK is pressed with valid input.
        this.model = model;
        this.getContentPane().setPreferredSize(new Dimension(221, 251));
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the Dialog.
     */
    @SuppressWarnings("unchecked")
	private void initComponents() {
    	this.setTitle("Add Device");
        this.setName("Form");

        org.jdesktop.application.ApplicationContext appContext = 
        		Application.getInstance(cyrevel.CyreVelApp.class).getContext();
        // The framework builds Action objects from the @Action methods of this instance, keyed by
        // method name. The lookups of "okButtonAction" and "cancelButtonAction" further down
        // depend on those names, so renaming either method leaves its button without an action.
        ActionMap actionMap = appContext.getActionMap(NewDeviceDialog.class, this);
        
        mainPnl = new JPanel();
        mainPnl.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));

        // create a group layout manager (GroupLayout)
        GroupLayout layout = new GroupLayout(getContentPane());
        // The content pane holds only mainPnl: a 5 pixel inset, then a fixed 212 by 250 panel,
        // with any extra window space given to the trailing container gap.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(5)
                .addComponent(mainPnl, GroupLayout.PREFERRED_SIZE, 212, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(5)
                .addComponent(mainPnl, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        promptLbl = new javax.swing.JLabel();
        promptLbl.setHorizontalAlignment(SwingConstants.LEFT);
        promptLbl.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        promptLbl.setMinimumSize(new java.awt.Dimension(50, 5));
        promptLbl.setSize(new java.awt.Dimension(50, 5));
        promptLbl.setPreferredSize(new java.awt.Dimension(50, 5));
        promptLbl.setText("Enter device information:");
        promptLbl.setName("promptLbl");
        
        ipLbl = new javax.swing.JLabel();
        ipLbl.setToolTipText("IP or Host Name.");
        ipLbl.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        ipLbl.setHorizontalAlignment(SwingConstants.LEFT);

        // The HTML red asterisk marks a required field. Only the address and the admin user name
        // are checked for emptiness in okButtonAction.
        ipLbl.setText("<html>Address<font color=red size=3><B>*</B></font></html>");
        ipLbl.setName("ipLbl");
        
        ipTxtFld = new javax.swing.JTextField();
        ipTxtFld.setToolTipText("IP or Host Name.");
        ipTxtFld.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        ipTxtFld.setName("ipTxtFld");
        ipTxtFld.addKeyListener(this);
        
        JLabel lblUseradmin = new JLabel("WIM Admin");
        lblUseradmin.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        lblUseradmin.setHorizontalAlignment(SwingConstants.LEFT);
        
        userAdminTxtFld = new JTextField();
        // Unlike the password placeholders, "admin" is a real default value. An untouched field
        // submits "admin"; the gray colour only signals that it has not been edited.
        userAdminTxtFld.setFont(UIManager.getFont("EditorPane.font"));
        userAdminTxtFld.setForeground(Color.GRAY);
        userAdminTxtFld.setSelectedTextColor(Color.LIGHT_GRAY);
        userAdminTxtFld.setText("admin");
        userAdminTxtFld.setName("userAdminTxtFld");
        userAdminTxtFld.addKeyListener(this);
        userAdminTxtFld.addMouseListener(this);
        
        pwdadminLbl = new javax.swing.JLabel();
        pwdadminLbl.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        pwdadminLbl.setHorizontalAlignment(SwingConstants.LEFT);
        pwdadminLbl.setText("Password");
        pwdadminLbl.setName("pwdadminLbl");
        
        pwdadminTxtFld = new javax.swing.JPasswordField();
        pwdadminTxtFld.setForeground(Color.LIGHT_GRAY);
        // The token is masked like any password, so the user sees fourteen echo characters rather
        // than asterisks they could recognise as a placeholder.
        pwdadminTxtFld.setText(defaultPwdToken);
        pwdadminTxtFld.setName("pwdadminTxtFld");
        pwdadminTxtFld.addKeyListener(this);
        pwdadminTxtFld.addMouseListener(this);
        
        JLabel httpsLbl = new javax.swing.JLabel();
        httpsLbl.setToolTipText("Device requires SSL and Certificate installed.");
        httpsLbl.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        httpsLbl.setHorizontalAlignment(SwingConstants.LEFT);
        httpsLbl.setText("Https");
        httpsLbl.setName("pwdadminLbl");
        
        // The three states of TrimodeCheckBox (selected, mixed, unselected) map to https, mixed
        // and http in okButtonAction.
        httpsChckBx = new TrimodeCheckBox();
        httpsChckBx.setToolTipText("Device requires SSL and Certificate installed.");
        httpsChckBx.setMargin(new Insets(2, 0, 2, 2));
        httpsChckBx.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        
        JSeparator separator = new JSeparator();
        separator.setMinimumSize(new java.awt.Dimension(350, 2));
        separator.setSize(new java.awt.Dimension(350, 2));
        separator.setPreferredSize(new java.awt.Dimension(350, 2));
        separator.setForeground(Color.BLACK);

	    passwordLbl = new javax.swing.JLabel();
        passwordLbl.setToolTipText("Java Platform's Remote Installation service password.");
        passwordLbl.setVerticalTextPosition(SwingConstants.TOP);
        passwordLbl.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        passwordLbl.setHorizontalAlignment(SwingConstants.LEFT);
        passwordLbl.setText("<HTML>RemoteInstall<br>&nbsp; Password</HTML>");
        passwordLbl.setName("passwordLbl");

        passwordTxtFld = new javax.swing.JPasswordField();
        passwordTxtFld.setToolTipText("Java Platform's Remote Installation service password.");
        passwordTxtFld.setForeground(Color.LIGHT_GRAY);
        passwordTxtFld.setText(defaultPwdToken);
        passwordTxtFld.setName("jPasswordField");
        passwordTxtFld.addKeyListener(this);
        passwordTxtFld.addMouseListener(this);

        okBttn = new javax.swing.JButton();
        okBttn.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        okBttn.setName("okBttn");
        // setAction copies the action's properties onto the button, including its text, so setText
        // has to come after it for "OK" to be the label that shows.
        okBttn.setAction(actionMap.get("okButtonAction"));
        okBttn.setText("OK");

        cancelBttn = new javax.swing.JButton();
        cancelBttn.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        cancelBttn.setHorizontalTextPosition(SwingConstants.CENTER);
        cancelBttn.setName("cancelBttn");
        cancelBttn.setAction(actionMap.get("cancelButtonAction"));
        cancelBttn.setText("Cancel");
        
        // Inner layout: 10 pixels of margin, a 71 pixel label column, 10 pixels of gap, then a 112
        // pixel field column. The prompt, separator, lower password label and https label sit in a
        // column group that runs across the full width, and the OK and Cancel buttons, each 75
        // pixels wide, are pushed right by a flexible gap of at least 47 pixels.
        GroupLayout gl_mainPnl = new GroupLayout(mainPnl);
        gl_mainPnl.setHorizontalGroup(
        	gl_mainPnl.createParallelGroup(Alignment.LEADING)
        		.addGroup(gl_mainPnl.createSequentialGroup()
        			.addGap(10)
        			.addGroup(gl_mainPnl.createParallelGroup(Alignment.LEADING, false)
        				.addGroup(gl_mainPnl.createSequentialGroup()
        					.addGroup(gl_mainPnl.createParallelGroup(Alignment.LEADING)
        						.addComponent(ipLbl, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
        						.addComponent(lblUseradmin, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
        						.addComponent(pwdadminLbl, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE))
        					.addGap(10)
        					.addGroup(gl_mainPnl.createParallelGroup(Alignment.LEADING, false)
        						.addComponent(passwordTxtFld, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE)
        						.addComponent(pwdadminTxtFld, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE)
        						.addGroup(gl_mainPnl.createSequentialGroup()
        							.addGap(0)
        							.addComponent(userAdminTxtFld, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE))
        						.addGroup(gl_mainPnl.createSequentialGroup()
        							.addGap(0)
        							.addComponent(ipTxtFld, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE))
        						.addComponent(httpsChckBx, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE)))
        					.addGroup(gl_mainPnl.createParallelGroup(Alignment.LEADING, false)
        						.addComponent(promptLbl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        						.addComponent(separator, GroupLayout.PREFERRED_SIZE, 190, Short.MAX_VALUE))
        					.addComponent(passwordLbl, GroupLayout.PREFERRED_SIZE, 76, GroupLayout.PREFERRED_SIZE)
        					.addComponent(httpsLbl, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE))
        				.addGap(23))
                .addGroup(gl_mainPnl.createSequentialGroup()
                    .addContainerGap(47, Short.MAX_VALUE)
                    .addComponent(okBttn, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                    .addGap(6)
                    .addComponent(cancelBttn, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                    .addGap(23))
        );
        gl_mainPnl.setVerticalGroup(
        	gl_mainPnl.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_mainPnl.createSequentialGroup()
					.addGap(5)
					.addComponent(promptLbl, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
					.addGap(2)
					.addGroup(gl_mainPnl.createParallelGroup(Alignment.LEADING)
						.addComponent(ipLbl, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
						.addComponent(ipTxtFld, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
					.addGap(6)
					.addGroup(gl_mainPnl.createParallelGroup(Alignment.LEADING)
						.addComponent(lblUseradmin, Alignment.TRAILING)
						.addComponent(userAdminTxtFld, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
					.addGap(6)
					.addGroup(gl_mainPnl.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_mainPnl.createSequentialGroup()
							.addComponent(pwdadminLbl)
							.addGap(4)
							.addComponent(httpsLbl, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
						.addGroup(gl_mainPnl.createSequentialGroup()
							.addComponent(pwdadminTxtFld, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
							.addGap(4)
							.addComponent(httpsChckBx, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)))
					.addGap(6)
					.addComponent(separator, GroupLayout.PREFERRED_SIZE, 7, GroupLayout.PREFERRED_SIZE)
					.addGap(6)
					.addGroup(gl_mainPnl.createParallelGroup(Alignment.LEADING)
						.addComponent(passwordTxtFld, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
						.addComponent(passwordLbl, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE))
					.addGap(19)
					.addGroup(gl_mainPnl.createParallelGroup(Alignment.LEADING)
						.addComponent(okBttn, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
						.addComponent(cancelBttn, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
			);
        // Linking makes the three top labels share one height and the five inputs share one width,
        // so the rows stay aligned even though the labels and inputs have different preferred
        // sizes.
        gl_mainPnl.linkSize(SwingConstants.VERTICAL, new Component[] {ipLbl, lblUseradmin, pwdadminLbl});
        gl_mainPnl.linkSize(SwingConstants.HORIZONTAL, new Component[] {ipTxtFld, userAdminTxtFld, pwdadminTxtFld, httpsChckBx, passwordTxtFld});
        mainPnl.setLayout(gl_mainPnl);
        
        getContentPane().setLayout(layout);

        // pack sizes the window from the preferred sizes, so it has to run after both layouts are
        // installed.
        this.pack();
    }
    @Action
    public void okButtonAction()
    {
    	// Only a truly empty address is rejected. Whitespace such as "  " passes and goes on to
    	// DeviceContext unchanged.
    	if (ipTxtFld.getText().isEmpty())
    	{
        	JOptionPane.showMessageDialog(this, "Address cannot be empty.", "Error", JOptionPane.ERROR_MESSAGE);
        	ipTxtFld.requestFocusInWindow();
        	return;
    	}
    	// Unlike the address check, this branch does not move focus back to the field.
    	if (userAdminTxtFld.getText().isEmpty())
    	{
        	JOptionPane.showMessageDialog(this, "WIM Admin cannot be empty.", "Error", JOptionPane.ERROR_MESSAGE);
        	return;
    	}
    	String pwd = new String(passwordTxtFld.getPassword());
    	// An unchanged placeholder becomes null. A field the user cleared gives "" rather than
    	// null, so "no password" and "empty password" reach DeviceContext as different values.
    	pwd = (defaultPwdToken.equals(pwd)) ? null : pwd;
     	String pwdWim = new String(pwdadminTxtFld.getPassword());
    	pwdWim = (defaultPwdToken.equals(pwdWim)) ? null : pwdWim;
    	DeviceContext.Protocol protocol = null;
    	// The checkbox state is read three times, once per comparison. Each branch picks one
    	// protocol, so selected gives https, mixed gives mixed and unselected gives http.
    	if (TrimodeCheckBox.State.selected == httpsChckBx.getState())
    	{
    		protocol = DeviceContext.Protocol.https;
    	}
    	else if (TrimodeCheckBox.State.mixed == httpsChckBx.getState())
    	{
    		protocol = DeviceContext.Protocol.mixed;
    	}
    	else if (TrimodeCheckBox.State.unselected == httpsChckBx.getState())
    	{
    		protocol = DeviceContext.Protocol.http;
    	}
		DeviceContext newDevice = new DeviceContext(ipTxtFld.getText(), pwd, 
				userAdminTxtFld.getText(), pwdWim, protocol);
		// Whether two devices count as duplicates is decided by the model's contains, not here.
		if (model.contains(newDevice))
		{
        	// Detaches the rejected instance from Settings change notifications before it is
        	// dropped. The dialog stays open so the user can correct the address.
        	Settings.getInstance().removePropertyChangeListener(newDevice); // Discarded.
        	JOptionPane.showMessageDialog(this, "Duplicate device.", "Error", JOptionPane.ERROR_MESSAGE);
        	return;
		}
		// Only a successful add closes the dialog. Each error path above returns and leaves it
		// open with its input intact.
		model.add(newDevice);
		dispose();
    }
    
    @Action
    public void cancelButtonAction()
    {
		dispose();
    }
    
    @Override
	public void keyTyped(KeyEvent e)
	{
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		// Enter in any registered field runs the same validation as the OK button, including its
		// error dialogs.
		if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER)
		{
			okButtonAction();
		}
		// A separate if rather than else-if, but one key code cannot be both Enter and Escape, so
		// at most one action runs per key press.
		if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ESCAPE)
		{
			cancelButtonAction();
		}
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
	}
  
    
	/**
	 * MouseListener interface
	 */
	@Override
	public void mouseClicked(MouseEvent ev)
	{
		// Selecting the whole content on click means the first keystroke replaces the placeholder
		// instead of being appended to it.
		if (ev.getSource() instanceof JPasswordField)
		{
			JPasswordField pwdFld = (JPasswordField)ev.getSource();
			if (pwdFld == passwordTxtFld || pwdFld == pwdadminTxtFld)
			{
				pwdFld.requestFocus();
				pwdFld.selectAll();
			}
		}
		// JPasswordField extends JTextField, so this block also runs for the password fields. Any
		// click therefore turns the text black, whether it holds a placeholder or typed text.
		if (ev.getSource() instanceof JTextField)
		{
			JTextField txtFld = (JTextField)ev.getSource();
			txtFld.setForeground(Color.BLACK);
		}
	}

	@Override
	public void mousePressed(MouseEvent ev)
	{
		// Does the same focus and select-all as mouseClicked, at press time, for the two password
		// fields.
		if (ev.getSource() instanceof JPasswordField)
		{
			JPasswordField pwdFld = (JPasswordField)ev.getSource();
			if (pwdFld == passwordTxtFld || pwdFld == pwdadminTxtFld)
			{
				pwdFld.requestFocus();
				pwdFld.selectAll();
			}
		}
	}
	@Override
	public void mouseEntered(MouseEvent ev)
	{
	}

	@Override
	public void mouseExited(MouseEvent ev)
	{
		// Text goes back to gray only when a field still holds the exact placeholder or, for the
		// admin user, its default name. Edited fields keep black text.
		if (ev.getSource() instanceof JTextField)
		{
			JTextField txtFld = (JTextField)ev.getSource();
			// For example, a password field still holding the fourteen-asterisk token goes back to
			// light gray, but once any character has been typed it stays black. userAdminTxtFld
			// holding "admin" returns to gray. ipTxtFld matches neither branch and keeps whatever
			// colour it has.
			if ((txtFld == passwordTxtFld || txtFld == pwdadminTxtFld) && defaultPwdToken.equals(txtFld.getText()))
			{
				txtFld.setForeground(Color.LIGHT_GRAY);
			}
			else if (txtFld == userAdminTxtFld && "admin".equals(txtFld.getText()))
			{
				txtFld.setForeground(Color.GRAY);
			}
		}
	}
	@Override
	public void mouseReleased(MouseEvent ev)
	{
		// Does the same focus and select-all again when the button is released, so the whole
		// password text is selected after press, release and click.
		if (ev.getSource() instanceof JPasswordField)
		{
			JPasswordField pwdFld = (JPasswordField)ev.getSource();
			if (pwdFld == passwordTxtFld || pwdFld == pwdadminTxtFld)
			{
				pwdFld.requestFocus();
				pwdFld.selectAll();
			}
		}
	}
    
    /**
     * The fields are created in initComponents and read by the action and listener methods. The
     * listeners tell fields apart by reference, so each one has to be assigned exactly once,
     * before any event can arrive.
     */
    private JButton cancelBttn;
    private JLabel ipLbl;
    private JTextField ipTxtFld;
    private JPasswordField passwordTxtFld;
    private TrimodeCheckBox httpsChckBx;
    private JButton okBttn;
    private JLabel passwordLbl, promptLbl, pwdadminLbl;
    private JPasswordField pwdadminTxtFld;
	private JTextField userAdminTxtFld;
    /**
     * Shared table model that receives accepted devices. It is set once by the constructor and
     * also serves as the duplicate check.
     */
    private GuiTableModel model = null;
    private JPanel mainPnl;
    
}
