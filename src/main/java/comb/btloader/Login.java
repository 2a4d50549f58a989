/*
 * Shows a logo, username and password fields and a Login button on a two-column grid. Clicking
 * Login checks that both fields are filled and sends "logon_new-<user>|<password>" through
 * HttpUtil. A reply starting with "error" in any case counts as a failure. A successful reply is
 * parsed as JSON into btLoader.btData and its organisations are sorted by name. The composite held
 * in btLoader.login is then hidden, and a new AssignRemote is built in the same parent and given
 * the loader through initData.
 */
package comb.btloader;

import com.fasterxml.jackson.databind.ObjectMapper;

import comb.btloader.data.BTLoaderData;
import comb.btloader.data.BTLoaderOrganisation;

import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class Login extends Composite {
	private Text userNameTxt;
	private Text passwordTxt;
	private String userName=null;
	private String password=null;
	/**
	 * Assigned from outside before the button is used; the handler writes the parsed data into it
	 * and reads its login field.
	 */
	public BTLoader btLoader;

	/**
	 * Create the composite.
	 */
	public Login(Composite parent, int style) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout(2, false);
		setLayout(gridLayout);
		
		CLabel lblNewLabel = new CLabel(this, SWT.NONE);
		GridData gd_lblNewLabel = new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 2);
		gd_lblNewLabel.heightHint = 130;
		lblNewLabel.setLayoutData(gd_lblNewLabel);
		lblNewLabel.setImage(SWTResourceManager.getImage(BTLoader.class, "/comb/images/logo.jpg"));
		lblNewLabel.setText("");
		// Empty labels fill grid cells so the next widgets land in the intended column of the
		// two-column grid.
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		
		CLabel lblNewLabel_1 = new CLabel(this, SWT.NONE);
		GridData gd_lblNewLabel_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblNewLabel_1.horizontalIndent = 10;
		lblNewLabel_1.setLayoutData(gd_lblNewLabel_1);
		lblNewLabel_1.setText("Username");
		
		userNameTxt = new Text(this, SWT.BORDER);
		GridData gd_userNameTxt = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_userNameTxt.widthHint = 356;
		userNameTxt.setLayoutData(gd_userNameTxt);
		userNameTxt.setFont(SWTResourceManager.getFont("Arial", 9, SWT.NORMAL));
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		
		CLabel lblNewLabel_2 = new CLabel(this, SWT.NONE);
		GridData gd_lblNewLabel_2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblNewLabel_2.horizontalIndent = 10;
		lblNewLabel_2.setLayoutData(gd_lblNewLabel_2);
		lblNewLabel_2.setText("Password");
		
		// SWT.PASSWORD masks the typed characters on screen; getText still returns the plain text
		// sent below.
		passwordTxt = new Text(this, SWT.BORDER | SWT.PASSWORD);
		GridData gd_passwordTxt = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_passwordTxt.widthHint = 355;
		passwordTxt.setLayoutData(gd_passwordTxt);
		passwordTxt.setFont(SWTResourceManager.getFont("Arial", 9, SWT.NORMAL));
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		
		Button btnNewButton = new Button(this, SWT.NONE);
		GridData gd_btnNewButton = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_btnNewButton.widthHint = 169;
		btnNewButton.setLayoutData(gd_btnNewButton);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				userName=userNameTxt.getText();
				password=passwordTxt.getText();

				// Username is checked first, so with both fields empty only "Please enter
				// username" is shown and no request is made.
				if(userName==null||userName.isEmpty()||password==null||password.isEmpty())
				{
					String errorMsg=null;
					MessageBox messageBox=new MessageBox(parent.getShell(),SWT.ICON_ERROR | SWT.OK);
					messageBox.setText("Alert");
					if(userName==null||userName.isEmpty())
					{
						errorMsg="Please enter username";
					}
					else if(password==null||password.isEmpty())
					{
						errorMsg="Please enter password";
					}
					if(errorMsg!=null)
					{
						messageBox.setMessage(errorMsg);
						messageBox.open();
					}
					return;
				}
				try {
					String response = HttpUtil.callHttpGet("logon_new-" + userNameTxt.getText() + "|" + passwordTxt.getText());
					if (!response.toLowerCase().startsWith("error"))
					{
						ObjectMapper mapper = new ObjectMapper();
						// readValue throws on a reply it cannot parse, before btData is replaced,
						// so the catch shows the generic message and the login screen stays.
						btLoader.btData = mapper.readValue(response, BTLoaderData.class);
						List<BTLoaderOrganisation> orgs = btLoader.btData.getOrgs();
						// Sorted in place ignoring case, e.g. "beta", "Alpha", "gamma" becomes
						// "Alpha", "beta", "gamma"; AssignRemote's org combo takes this order.
						orgs.sort(Comparator.comparing(BTLoaderOrganisation::getOrgName,String.CASE_INSENSITIVE_ORDER));
						btLoader.login.setVisible(false);
						// Built fresh on each successful login in the same parent that holds this
						// composite, then filled by initData before it is sized.
						AssignRemote assignRemote = new AssignRemote(parent, SWT.NONE);
						assignRemote.initData(btLoader);
						// Explicit bounds give the new composite its 550 by 450 pixel area in the
						// parent.
						assignRemote.setBounds(0, 0, 550, 450);
					}
					else		
					{
						MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_WORKING | SWT.OK);
						messageBox.setText("Error");
						// Exactly "Error logging on" is replaced with a hint about the
						// credentials; any other error text is shown as received.
						if (response.equals("Error logging on"))
							messageBox.setMessage("Authentication failed, please check your username and password");
						else
							messageBox.setMessage(response);
						messageBox.open();
					}
				} catch (Exception ex) {
					MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_WORKING | SWT.OK);
					messageBox.setText("Error");
					messageBox.setMessage("An Error Occurred");
					messageBox.open();
				}
			}
		});
		
		btnNewButton.setText("Login");
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		
		Label lblVersion = new Label(this, SWT.NONE);
		lblVersion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblVersion.setAlignment(SWT.CENTER);
		lblVersion.setText("Version 1.2.5 (Comb Portal BT Loader)");
		lblVersion.setVisible(true);

	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
