/*
 * Builds the client's fixed-size Swing window, starts the background service and keeps the window
 * reachable from the system tray. The constructor depends on its order: initComponents creates the
 * widgets, then customUIActions scales the logo, wires the button and hands off to addSystemTray,
 * which hides or disposes the frame or shows it when no tray is used. Only after that does the
 * frame register itself with LoggingService, and log() appends what it is handed to the text area.
 * The constructor and the button both call ServerHelper.reStart, so each click restarts the
 * service.
 */
package com.torvenor.offlinesign;

import com.torvenor.offlinesign.helper.ServerHelper;
import com.torvenor.offlinesign.utils.ApplicationUtils;
import com.torvenor.offlinesign.utils.CertificateUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import sun.awt.image.ToolkitImage;

public class MainScreen extends javax.swing.JFrame implements LoggingInterface{

	Boolean isServerRunning = false;
	/**
	 * The resource path is absolute, so the class used for the lookup only anchors the classpath
	 * search; this one image serves as both the tray icon and the window icon.
	 */
	ImageIcon icon = new ImageIcon(SmartClientMainService.class.getResource("/images/torvenor_logo_tray.png"));
	LoggingService loggingService = LoggingService.getInstance();

	public MainScreen() {
		initComponents();
		// Set after initComponents so the fixed 400x300 size replaces the layout's sizes;
		// setResizable(false) keeps it there.
		setSize(400,300);
		setLocationRelativeTo(null);
		setTitle("Torvenor Smart Client");
		setResizable(false);
		// Ends by calling addSystemTray, so by the next line the frame is already hidden, disposed
		// or shown.
		customUIActions();
		// Registers this frame as LoggingService's LoggingInterface; log() below appends each
		// message it receives.
		loggingService.setLoggingInterface(this);
		// Replaces the "Start Service" label from initComponents, because the service is started
		// on the next line and later clicks restart it.
		startStopButton.setText("Restart Service");
		// Starts the service during construction through the same ServerHelper.reStart call that
		// the button uses.
		startStopButtonClicked();
		// Runs on the event thread, after the service start and before the success dialog appears.
		CertificateUtil.installCertificate();
		ApplicationUtils.showSuccessDialog(" \t Torvenor smart client started successfully");
	}
	
	/**
	 * The constructor and the button listener both use this method; every call goes to
	 * ServerHelper.reStart, and there is no separate stop.
	 */
	private void startStopButtonClicked() {
		ServerHelper.reStart();
	}

	public void addSystemTray() {
		// Hidden first. When the icon is in the tray, the window comes back only through the tray
		// menu or the tray icon; without a tray it is shown.
		setVisible(false);
		//Testing if system tray is supported
		if (SystemTray.isSupported()) {
			SystemTray sysTray = SystemTray.getSystemTray();
			PopupMenu menu = new PopupMenu();

			MenuItem openItem = new MenuItem("Open");
			MenuItem exitItem = new MenuItem("Exit");

			menu.add(openItem);
			menu.add(exitItem);

			// Shows the frame, then queues toFront and repaint so they run after the show request
			// has been handled on the event thread.
			openItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					MainScreen.this.setVisible(true);

					EventQueue.invokeLater(new Runnable() {
						public void run() {
							MainScreen.this.toFront();
							MainScreen.this.repaint();
						}
					});
				}
			});

			// Ends the whole JVM with status 0.
			exitItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.exit(0);
				}
			});

			// The tooltip is "Torvenor" and the popup holds the Open and Exit items built above;
			// auto-size fits the image to the tray slot.
			TrayIcon trayIcon = new TrayIcon(icon.getImage(), "Torvenor", menu);
			trayIcon.setImageAutoSize(true);
			trayIcon.getSize().setSize(new Dimension(50,50));

			// The tray icon's own action only makes the frame visible; unlike Open, it does not
			// queue toFront or repaint.
			trayIcon.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					MainScreen.this.setVisible(true);
				}
			});
			try {
				sysTray.add(trayIcon);
				// Disposed only after the icon is in the tray; a failed add shows the frame instead.
				// Showing it again later re-creates its native resources.
				this.dispose();
			} catch (Exception e) {
				System.out.println(e.getMessage());
				setVisible(true);
			}
		} else {
			setVisible(true);
		}
	}
	
	// //GEN-BEGIN:initComponents
    private void initComponents() {
        // Builds the widget tree: borderPanel wraps contentPanel, and contentPanel places the
        // logo, the log area and the button with GroupLayout.
        borderPanel = new JPanel();
        contentPanel = new JPanel();
        startStopButton = new JButton();
        logoLabel = new JLabel();
        logScrollPane = new JScrollPane();
        logTextArea = new JTextArea();

        //======== borderPanel ========
        {
            // The outer titled border has an empty inner border and a bold red 12pt Dialog title
            // centred at the bottom; the panel's previous border is kept inside it.
            borderPanel.setBorder(new CompoundBorder(
                new TitledBorder(new EmptyBorder(0, 0, 0, 0),
                    "Torvenor Evaluation Version", TitledBorder.CENTER, TitledBorder.BOTTOM,
                    new Font("Dialog", Font.BOLD, 12), Color.red), borderPanel.getBorder()));
            // From here on, any change to borderPanel's border throws, so the titled border set
            // above must be its final border.
            borderPanel.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    if ("border".equals(e.getPropertyName())) throw new RuntimeException();
                }
            });
            borderPanel.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                contentPanel.setBackground(new Color(0, 102, 204));

                //---- startStopButton ----
                startStopButton.setText("Start Service");
                startStopButton.setBackground(new Color(51, 153, 255));
                startStopButton.setForeground(Color.black);
                startStopButton.setFont(startStopButton.getFont().deriveFont(startStopButton.getFont().getStyle() | Font.BOLD));

                //---- logoLabel ----
                logoLabel.setIcon(new ImageIcon(getClass().getResource("/images/torvenor_logo.png")));

                //======== logScrollPane ========
                {
                    logScrollPane.setViewportView(logTextArea);
                }

                GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
                contentPanel.setLayout(contentPanelLayout);
                // Three parallel rows. The log area starts at a preferred width of 418 and
                // stretches between container gaps. The logo is fixed at 138 wide after a 152 gap,
                // with a flexible trailing gap of preferred 140. The button is fixed at 119 wide
                // and sits right-aligned after a flexible leading gap of preferred 170, with 141
                // after it.
                contentPanelLayout.setHorizontalGroup(
                    contentPanelLayout.createParallelGroup()
                        .addGroup(contentPanelLayout.createSequentialGroup()
                            .addContainerGap()
                            .addComponent(logScrollPane, GroupLayout.DEFAULT_SIZE, 418, Short.MAX_VALUE)
                            .addContainerGap())
                        .addGroup(contentPanelLayout.createSequentialGroup()
                            .addGap(152, 152, 152)
                            .addComponent(logoLabel, GroupLayout.PREFERRED_SIZE, 138, GroupLayout.PREFERRED_SIZE)
                            .addContainerGap(140, Short.MAX_VALUE))
                        .addGroup(GroupLayout.Alignment.TRAILING, contentPanelLayout.createSequentialGroup()
                            .addContainerGap(170, Short.MAX_VALUE)
                            .addComponent(startStopButton, GroupLayout.PREFERRED_SIZE, 119, GroupLayout.PREFERRED_SIZE)
                            .addGap(141, 141, 141))
                );
                // From top to bottom: the logo at 48 high, a flexible gap, the log area fixed at
                // 100, an unrelated-component gap, the button at 43 high and a final gap of 16;
                // only the gap after the logo grows with height.
                contentPanelLayout.setVerticalGroup(
                    contentPanelLayout.createParallelGroup()
                        .addGroup(contentPanelLayout.createSequentialGroup()
                            .addComponent(logoLabel, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(logScrollPane, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(startStopButton, GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE)
                            .addGap(16, 16, 16))
                );
            }
            borderPanel.add(contentPanel, BorderLayout.CENTER);
        }
        getContentPane().add(borderPanel);
    }// //GEN-END:initComponents

    public void customUIActions() {
    	// If ImageIO.read throws, the exception is only printed and img stays null, so
    	// getScaledInstance throws NullPointerException and construction stops.
    	BufferedImage img = null;
    	try {
    		img = ImageIO.read(getClass().getResource("/images/torvenor_logo.png"));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	// Scales to exactly 80x40 with smooth scaling, whatever the source aspect ratio.
    	Image dimg = img.getScaledInstance(80, 40, Image.SCALE_SMOOTH);
    	ImageIcon icon = new ImageIcon(dimg);
    	logoLabel.setIcon(icon);
    	// Reuses the tray image as the window icon; the cast requires that image to be a
    	// ToolkitImage, otherwise it throws ClassCastException.
    	setIconImage(((ToolkitImage) this.icon.getImage()).getBufferedImage());
    	// Each click calls ServerHelper.reStart again through startStopButtonClicked.
    	startStopButton.addActionListener(new ActionListener() {
    		// Handle Start/Stop button click.
    		public void actionPerformed(ActionEvent event) {
    			startStopButtonClicked();
    		}
    	});
    	// The log area is read-only and wraps lines, so the user cannot edit it and long messages
    	// fold within the fixed width.
    	logTextArea.setEditable(false);
    	logTextArea.setLineWrap(true);
    	// Must stay last: it hides the frame, so the icons and listeners above have to be in place
    	// before the frame can be shown again.
    	addSystemTray();
    }
    
	@Override
	public void log(String logData) {
		// Each message becomes one line; nothing trims older text, so the area keeps every message
		// it receives.
		logTextArea.append(logData+"\n");
	}

    // //GEN-BEGIN:variables
    private JPanel borderPanel;
    private JPanel contentPanel;
    private JButton startStopButton;
    private JLabel logoLabel;
    private JScrollPane logScrollPane;
    private JTextArea logTextArea;
    // //GEN-END:variables
}
