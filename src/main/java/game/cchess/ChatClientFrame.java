/*
 * Acts as the client's main window: it runs login through a LoginDialog and a ServerConnection,
 * builds the lobby view once a session exists, keeps the player list in step with Player objects,
 * and writes chat lines into a styled text pane. Menu items, the invite dialog buttons and the
 * login dialog controls all report to actionPerformed, which dispatches on the event source.
 * Outgoing text goes through sendChatInput, whose destination depends on chatChannelId and
 * whisperTargetId held in the session and set by selectChannel, openPrivateChat and
 * resetChatTarget. Each append method ends in appendHtml, which parses the line with an HTML
 * callback and reads the result from the shared parsedText and parsedAttributes fields.
 * buildLayout needs a live session, and disconnect tears both down.
 */
package game.cchess;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SpringLayout;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import app.core.Config;
import app.core.Icons;
import app.core.MessageFactory;
import app.core.PackedData;
import app.core.Utils;

public final class ChatClientFrame extends JFrame
    implements ActionListener
{

    /**
     * Input is matched against these after spaces are removed and the text is lower-cased, so an
     * entry only ever matches if it is lower case and has no spaces. A match anywhere in the text
     * blocks the whole message.
     */
    private String bannedWords[] = {
        "damn", "diu", "fuck", "shit", "asshole", "\u5c4c", "\u4ec6\u8857", "\u649a"
    };
    private ChatClientFrame frame;
    /**
     * Null while logged out; created on the first login attempt and set back to null by
     * disconnect, a failed connect, a failed login exchange or a cancelled login. Most methods
     * below read it without a null check, so they assume a live session.
     */
    ServerConnection session;
    LoginDialog loginDialog;
    GameListPanel boardPanel;
    /**
     * A non-null value switches plain chat in sendChatInput from lobby text to table text.
     */
    GameBoard gameState;
    private JMenu serviceMenu;
    JMenuItem loginItem;
    JMenuItem logoutItem;
    JMenuItem roomListItem;
    /**
     * Static, so every frame shows the room list dialog created by the most recently constructed
     * frame.
     */
    static RoomListDialog roomListDialog;
    JList roomList;
    DefaultListModel roomListModel;
    JButton roomListJoinButton;
    JButton roomListCancelButton;
    JButton roomListRefreshButton;
    private JMenu helpMenu;
    private JMenuItem aboutItem;
    ButtonListener mouseHandler;
    WindowCloseListener windowHandler;
    private EnterKeyListener keyHandler;
    private JTabbedPane mainTabs;
    private JPanel chatPanel;
    private JTabbedPane sideTabs;
    private JPanel channelPanel;
    JList channelList;
    DefaultListModel channelListModel;
    private JScrollPane channelScroll;
    JList playerList;
    DefaultListModel playerListModel;
    private JScrollPane playerScroll;
    private JScrollPane chatScroll;
    JTextPane chatPane;
    private StyledDocument chatDocument;
    /**
     * Together with parsedText, this is reset by appendHtml before each parse and read right after
     * it, so whatever the HTML callback leaves here becomes the colour and text of the inserted
     * line.
     */
    SimpleAttributeSet parsedAttributes;
    private SimpleAttributeSet messageAttributes;
    StringBuffer parsedText;
    JLabel promptLabel;
    JTextField inputField;
    private SpringLayout chatLayout;
    JDialog inviteDialog;
    private JComboBox inviteCombo;
    private JButton okButton;
    private JButton cancelButton;
    private Vector inviteChoices;
    private SpringLayout inviteLayout;
    /**
     * Shared buffer for the invite request; resetCounts is called on it before each use.
     */
    private PackedData packet;
    static Color chatBackground;
    static Color chatForeground;
    /**
     * These HTML colour strings go straight into the font tags built by the append methods below.
     * appendHtml turns a tag's colour back into a Color through Utils.parseHexColor.
     */
    static String highlightColor = "#FFFF00";
    static String whisperColor = "#99FFFF";
    static String systemColor = "#00BFF3";
    static String errorColor = "#FF0000";
    static int fontSize;
    static int fontStyle;
    private static Font chatFont;
    /**
     * Passed to the Swing HTML parser in appendHtml; it is built with this frame, whose parsedText
     * and parsedAttributes appendHtml reads once parsing ends.
     */
    private HTMLEditorKit.ParserCallback htmlCallback;
    
    public ChatClientFrame()
    {
        JMenuBar menubar;
        frame = this;
        session = null;
        gameState = null;
        mouseHandler = new ButtonListener(this);
        windowHandler = new WindowCloseListener(this);
        keyHandler = new EnterKeyListener(this);
        chatLayout = null;
        packet = new PackedData(80, 80, 80);
        parsedText = new StringBuffer();
        htmlCallback = new HtmlTextParser(this);
        // 0 is DO_NOTHING_ON_CLOSE, so closing the window does nothing by itself and the close
        // event is left to the window listener added below.
        setDefaultCloseOperation(0);
        menubar = new JMenuBar();
        serviceMenu = new JMenu();
        loginItem = new JMenuItem();
        logoutItem = new JMenuItem();
        serviceMenu.setText("\u5728\u7DDA\u670D\u52D9");
        loginItem.setText("\u767B\u5165");
        logoutItem.setText("\u767B\u51FA");
        // Logout and the room list are hidden at start; disconnect hides them again and shows the
        // login item.
        logoutItem.setVisible(false);
        roomListItem = new JMenuItem("\u623F\u9593\u5217\u8868");
        roomListItem.setVisible(false);
        serviceMenu.add(loginItem);
        serviceMenu.add(logoutItem);
        serviceMenu.add(roomListItem);
        helpMenu = new JMenu();
        helpMenu.setText("\u6C42\u52A9");
        aboutItem = new JMenuItem();
        aboutItem.setText("\u95DC\u65BC\u6211\u5011");
        helpMenu.add(aboutItem);
        menubar.add(serviceMenu);
        menubar.add(helpMenu);
        setTitle("Board Arena \u4E2D\u570B\u8C61\u68CB");
        setJMenuBar(menubar);
        setSize(new Dimension(800, 600));
        setPreferredSize(new Dimension(800, 600));
        addWindowListener(windowHandler);
        loginItem.addActionListener(this);
        logoutItem.addActionListener(this);
        aboutItem.addActionListener(this);
        roomListItem.addActionListener(this);
        roomListDialog = new RoomListDialog(this);
    }

    /**
     * One listener serves the menu items, the invite dialog buttons and the login dialog controls.
     * Each branch ends in a return, so only one branch runs per event.
     */
    @Override
    public final void actionPerformed(ActionEvent actionevent)
    {
        Object obj;
        if((obj = actionevent.getSource()) == loginItem)
        {
            // Hidden while the login dialog is open so a second one can't be started; the failure
            // and cancel paths below show it again.
            loginItem.setVisible(false);
            loginDialog = new LoginDialog(frame);
            loginDialog.addWindowListener(windowHandler);
            loginDialog.setVisible(true);
            return;
        }
        if(obj == logoutItem)
        {
            disconnect();
            return;
        }
        if(obj == roomListItem)
        {
            roomListDialog.setVisible(true);
            return;
        }
        if(obj == aboutItem)
        {
            JOptionPane.showMessageDialog(this, 
            		"<html>"+
                    "Board Arena \u4e2d\u570b\u8c61\u68cb\u5ba2\u6236\u7a0b\u5f0f"+
                    "<p/>"+
                    "<p>\u7248\u672c: 1.1.01</p>"+
                    "<p>\u4fee\u6539\u65e5\u671f: 2013-02-23</p>"+
                    "<p/>"+
                    "<p>Board Arena \u662f\u4e00\u500b\u591a\u904a\u6232\u7db2\u4e0a\u5e73\u53f0. \u4f9b\u73a9\u5bb6\u9023\u7dda\u73a9\u6a02\u53ca\u4ea4\u6d41\u7d93\u9a57.</p>"+
                    "<p>\u904a\u6232\u5305\u62ec\u4e2d\u570b\u8c61\u68cb, \u570b\u969b\u8c61\u68cb, \u570b\u969b\u8df3\u68cb, \u6ce2\u5b50\u68cb, \u9678\u8ecd\u68cb, \u4e94\u5b50\u68cb,</p>"+
                    "<p>\u570d\u68cb, \u98db\u884c\u68cb, \u75f3\u5c07, \u92e4\u5927D, \u6a4b\u724c, \u5fb7\u570b\u6a4b\u724c, \u82f1\u5f0f\u684c\u7403, \u7b49\u7b49...</p>"+
                    "<p>\u5982\u60f3\u4e86\u89e3\u66f4\u591a\u6709\u95dc Board Arena, \u8acb\u700f\u89bd <font color=blue>http://www.boardarena.example/</font></p>"+
                    "</html>", "\u95DC\u65BC\u6211\u5011", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        
        if(obj == okButton)
        {
            inviteDialog.setVisible(false);
            // An invite is only sent when the local player has a seat whose status is 1 and the
            // selected name resolves to a known player; otherwise the dialog just closes.
            if(session.localPlayer.seat == null)
                return;
            if(session.localPlayer.seat.status != 1)
                return;
            if(inviteCombo.getSelectedIndex() < 0)
                return;
            if(inviteCombo.getSelectedItem() == null)
                return;
            Player player2 = Player.getByName((String)inviteCombo.getSelectedItem());
            if(player2 == null)
                return;
            // Request layout: the local seat's game type, the local player index and the invited
            // player index, sent as packet type 43.
            packet.resetCounts();
            packet.writeInt(session.localPlayer.seat.gameType);
            packet.writeInt(session.localPlayer.index);
            packet.writeInt(player2.index);
            session.send(MessageFactory.createPacket(43, (byte)0, (byte)0, packet));
            return;
        }
        
        if(obj == cancelButton)
        {
            inviteDialog.setVisible(false);
            return;
        }
        
        // A guest login ignores name and password, so both are cleared and disabled. Unticking the
        // box re-enables them but leaves them empty.
        if(loginDialog != null && obj == loginDialog.guestBox)
        {
            if(loginDialog.guestBox.isSelected())
            {
                loginDialog.nameField.setText("");
                loginDialog.nameField.setEnabled(false);
                loginDialog.passwordField.setText("");
                loginDialog.passwordField.setEnabled(false);
                return;
            }
            loginDialog.nameField.setEnabled(true);
            loginDialog.passwordField.setEnabled(true);
            return;
        }
        
        if(loginDialog != null && obj == loginDialog.okButton)
        {
            if(!loginDialog.okButton.isEnabled())
                return;
            // Members need a name of 1 to 20 characters; guests skip the check because their name
            // field was cleared.
            if(!loginDialog.guestBox.isSelected() && (loginDialog.nameField.getText().length() == 0 || loginDialog.nameField.getText().length() > 20))
            {
                loginDialog.showError("Invalid login name.");
                return;
            }
            loginDialog.showWaiting();
            // An existing connection from an earlier attempt is reused, and connect is only tried
            // when it is not already connected.
            if(session == null)
                session = new ServerConnection(this);
            // lobbyMode mirrors the guest box; buildLayout reads it to disable the input field for
            // guests.
            session.lobbyMode = loginDialog.guestBox.isSelected();
            if(!session.connected && !session.connect())
            {
                session.disconnect();
                session = null;
                JOptionPane.showMessageDialog(this, "\u4e0d\u80fd\u9023\u7dda\u81f3\u4f3a\u670d\u5668. \u8acb\u78ba\u5b9a\u5df2\u63a5\u4e0a\u4e92\u806f\u7db2, \u4e26\u65bc\u9632\u706b\u9632\u5167\u958b\u555f\u9023\u63a5\u57e07777.", "\u9023\u7dda\u932f\u8aa4", JOptionPane.ERROR_MESSAGE);
                loginDialog.dispose();
                loginDialog = null;
                loginItem.setVisible(true);
                return;
            }
            // wait for the server's greeting, used as the password hash salt
            int i = 0;
            // Polls every 500 ms for at most 100 tries, about 50 seconds, on the calling thread,
            // and stops early once the connection has stored the greeting in serverMessage.
            do
            {
                if(i >= 100 || session.serverMessage != null)
                    break;
                try
                {
                    Thread.sleep(500L);
                }
                catch(InterruptedException _ex) { }
                i++;
            } while(true);
            try
            {
            	// Login type 1 is a member login, 2 a guest login.
            	byte loginType = (byte)(!loginDialog.guestBox.isSelected() ? 1 : 2);
            	String name = loginDialog.nameField.getText().trim();
            	String serverMessage = session.serverMessage;
            	String password = (new String(loginDialog.passwordField.getPassword())).trim();
            	// "SHA" is SHA-1 in the standard Java providers. The digest covers the greeting
            	// bytes followed by the trimmed password bytes, in that order, so any other order
            	// or greeting gives a different digest. If no greeting arrived, serverMessage is
            	// null, getBytes throws, and the catch below tears the session down.
            	MessageDigest md = MessageDigest.getInstance("SHA");
            	md.update(serverMessage.getBytes());
                md.update(password.getBytes());
            	final byte program = 0;
            	session.send(MessageFactory.createLogin(loginType, name, md.digest(), program, "CChess Client", "1.1.01", "Checksum not in used!"));
            }
            catch(Exception exception1)
            {
                // Any failure here, including a missing greeting or a send error, disconnects,
                // drops the session and the dialog, and shows the login item again.
                exception1.printStackTrace();
                loginDialog.showError(exception1.toString());
                session.disconnect();
                session = null;
                JOptionPane.showMessageDialog(this, "\u4e0d\u80fd\u548c\u4f3a\u670d\u5668\u4ea4\u63db\u8cc7\u6599.", "\u9023\u7dda\u932f\u8aa4", JOptionPane.ERROR_MESSAGE);
                loginDialog.dispose();
                loginDialog = null;
                loginItem.setVisible(true);
            }
            return;
        }
        
        if(loginDialog != null && obj == loginDialog.cancelButton)
        {
            // Cancel closes any connection opened by an earlier OK press in this dialog.
            if(session != null)
                session.disconnect();
            session = null;
            loginDialog.dispose();
            loginDialog = null;
            loginItem.setVisible(true);
            return;
        }
    }

    final void addPlayerText(Player player)
    {
        // Updates the row if the player is already listed. Otherwise the player is inserted at the
        // position indexOfPlayer reports, or appended when no listed row sorts after him. Null
        // players are ignored, and model errors are logged rather than thrown.
        if(player == null)
            return;
        try
        {
            if(rowOfPlayer(player) != -1)
            {
                playerListModel.setElementAt(player.toString(), rowOfPlayer(player));
                return;
            }
            if(indexOfPlayer(player) == -1)
            {
                playerListModel.addElement(player.toString());
                return;
            }
            playerListModel.add(indexOfPlayer(player), player.toString());
            return;
        }
        catch(Exception exception1)
        {
            System.err.println((new StringBuilder("addPlayerText error:")).append(exception1).toString());
        }
    }

    final void showInviteDialog()
    {
        // The first call builds the modal dialog; later calls only refill its combo. This method
        // never shows the dialog itself. Choices are the players in the current room, other than
        // the local player, who have no seat, read while holding a lock on the room.
        if(inviteDialog != null)
        {
            inviteCombo.removeAllItems();
            if(session.currentRoom == null)
            {
                // With no current room the combo is left empty.
                return;
            } else
            {
                synchronized(session.currentRoom)
                {
                    for(Map.Entry entry : (Set<Map.Entry>)session.currentRoom.playersById.entrySet())
                    {
                        Player player1;
                        if((player1 = (Player)entry.getValue()) != session.localPlayer && player1.seat == null)
                            inviteCombo.addItem(player1.tag);
                    }
                }
            }
            return;
        } else
        {
            // Modal, so setVisible on it blocks until actionPerformed hides it from OK or Cancel.
            inviteDialog = new JDialog(this, "\u9080\u8ACB\u73A9\u5BB6", true);
            inviteDialog.setSize(200, 150);
            // The close box does nothing, so only the two buttons dismiss the dialog.
            inviteDialog.setDefaultCloseOperation(0);
            Container container = inviteDialog.getContentPane();
            inviteLayout = new SpringLayout();
            container.setLayout(inviteLayout);
            inviteChoices = new Vector();
            if(session.currentRoom != null)
            {
                synchronized(session.currentRoom)
                {
                    for(Map.Entry entry : (Set<Map.Entry>)session.currentRoom.playersById.entrySet())
                    {
                        Player player1;
                        if((player1 = (Player)entry.getValue()) != null && player1 != session.localPlayer && player1.seat == null)
                            inviteChoices.add(player1.tag);
                    }
                }
            }
            inviteCombo = new JComboBox(inviteChoices);
            // The prototype value sizes the combo for 20 characters, the longest member name the
            // login check accepts.
            inviteCombo.setPrototypeDisplayValue("01234567890123456789");
            container.add(inviteCombo);
            okButton = new JButton("\u78BA\u5B9A");
            cancelButton = new JButton("\u53D6\u6D88");
            container.add(okButton);
            container.add(cancelButton);
            // The combo sits 10 px from the left and 20 px from the top; OK is 30 px from the left
            // and Cancel 30 px from the right, both 30 px below the combo.
            inviteLayout.putConstraint("West", inviteCombo, 10, "West", container);
            inviteLayout.putConstraint("North", inviteCombo, 20, "North", container);
            inviteLayout.putConstraint("West", okButton, 30, "West", container);
            inviteLayout.putConstraint("North", okButton, 30, "South", inviteCombo);
            inviteLayout.putConstraint("East", cancelButton, -30, "East", container);
            inviteLayout.putConstraint("North", cancelButton, 30, "South", inviteCombo);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            inviteDialog.setLocationRelativeTo(this);
            return;
        }
    }

    final void buildLayout()
    {
        // Builds the main tab: board panel at top left, player and channel tabs at top right, and
        // the chat pane above a prompt label and input field at bottom left. It reads
        // session.lobbyMode, so the session must exist. It also measures the prompt with
        // getGraphics, which returns null until the label is displayable, so the frame must
        // already be displayable.
        mainTabs = new JTabbedPane();
        mainTabs.addTab("\u5728\u7DDA\u5C0D\u5955", chatPanel=new JPanel(chatLayout = new SpringLayout()));
        mainTabs.setFont(chatFont);
        add(mainTabs);
        chatPane = new JTextPane();
        chatPane.setEditable(false);
        chatPane.setBackground(chatBackground);
        chatPane.setForeground(chatForeground);
        chatDocument = chatPane.getStyledDocument();
        chatScroll = new JScrollPane(chatPane);
        // 22 is VERTICAL_SCROLLBAR_ALWAYS.
        chatScroll.setVerticalScrollBarPolicy(22);
        chatScroll.setPreferredSize(new Dimension(500, 150));
        chatPanel.add(chatScroll);
        chatScroll.setVisible(true);
        promptLabel = new JLabel("");
        promptLabel.setFont(new Font("ScansSerif", 0, 12));
        promptLabel.setPreferredSize(new Dimension(50, 19));
        promptLabel.setForeground(Color.black);
        promptLabel.setBackground(Color.white);
        chatPanel.add(promptLabel);
        chatLayout.putConstraint("West", promptLabel, 10, "West", chatPanel);
        chatLayout.putConstraint("South", promptLabel, -10, "South", chatPanel);
        inputField = new JTextField();
        // Guests get a disabled field holding a notice in place of typed text.
        if(session.lobbyMode)
        {
            inputField.setEnabled(false);
            inputField.setText("<<\u5982\u8981\u4ea4\u8ac7, \u8acb\u4ee5\u6703\u54e1\u8eab\u5206\u767b\u5165>>");
        }
        // The prompt and field share a 500-pixel row that lines up with the chat pane's width. For
        // example, a prompt 45 pixels wide leaves 455 for the field.
        inputField.setPreferredSize(new Dimension(500 - promptLabel.getPreferredSize().width, 19));
        inputField.setFont(new Font("ScansSerif", 0, 12));
        inputField.setForeground(Color.black);
        inputField.setBackground(Color.white);
        chatPanel.add(inputField);
        chatLayout.putConstraint("West", inputField, 0, "East", promptLabel);
        chatLayout.putConstraint("North", inputField, 0, "North", promptLabel);
        chatLayout.putConstraint("West", chatScroll, 0, "West", promptLabel);
        chatLayout.putConstraint("South", chatScroll, 0, "North", promptLabel);
        // The label is re-measured from its actual text; for the empty prompt it becomes zero wide
        // and the field takes the full 500.
        promptLabel.setPreferredSize(new Dimension(promptLabel.getGraphics().getFontMetrics().stringWidth(promptLabel.getText()), 19));
        inputField.setPreferredSize(new Dimension(500 - promptLabel.getPreferredSize().width, 19));
        boardPanel = new GameListPanel(this);
        boardPanel.setPreferredSize(new Dimension(500, 300));
        boardPanel.setSize(500, 300);
        chatPanel.add(boardPanel);
        chatLayout.putConstraint("West", boardPanel, 10, "West", chatPanel);
        chatLayout.putConstraint("North", boardPanel, 10, "North", chatPanel);
        playerListModel = new DefaultListModel();
        playerList = new JList(playerListModel);
        // 0 is SINGLE_SELECTION, so getSelectedValue in openPrivateChat and selectChannel refers
        // to a single row.
        playerList.setSelectionMode(0);
        playerList.setFont(new Font("Courier", 0, 12));
        playerScroll = new JScrollPane(playerList);
        channelListModel = new DefaultListModel();
        channelList = new JList(channelListModel);
        channelList.setSelectionMode(0);
        channelList.setFont(new Font("Courier", 0, 12));
        channelScroll = new JScrollPane(channelList);
        channelPanel = new JPanel(new GridLayout(1, 0));
        channelPanel.add(channelScroll);
        sideTabs = new JTabbedPane();
        sideTabs.addTab("\u5728\u7DDA\u6703\u54E1", playerScroll);
        sideTabs.addTab("\u804A\u5929\u983B\u9053", channelPanel);
        sideTabs.setFont(chatFont);
        sideTabs.setPreferredSize(new Dimension(250, 50));
        chatPanel.add(sideTabs);
        chatLayout.putConstraint("East", sideTabs, -10, "East", chatPanel);
        chatLayout.putConstraint("North", sideTabs, 10, "North", chatPanel);
        // The first pack gives chatPanel its real height. The side tabs are then set to that
        // height less 20, for the 10-pixel top margin plus 10 more, and the frame is packed again.
        pack();
        sideTabs.setPreferredSize(new Dimension(250, chatPanel.getSize().height - 20));
        pack();
        promptLabel.addMouseListener(mouseHandler);
        inputField.addKeyListener(keyHandler);
        playerList.addMouseListener(mouseHandler);
        channelList.addMouseListener(mouseHandler);
        mainTabs.setEnabledAt(0, true);
        mainTabs.setSelectedIndex(0);
        appendNotice(">> Board Arena \u4E2D\u570B\u8C61\u68CB\u5BA2\u6236\u7A0B\u5F0F\u7248\u672C: 1.1.01 (2013-02-23)");
    }

    private int indexOfPlayer(Player player)
    {
        // Finds the row whose text contains "[index]" for this player. Failing that, it returns
        // the first row whose text sorts after "[index]" as a plain string, which is where the
        // player would be inserted. It returns -1 when neither exists or the list is not built
        // yet.
        if(player == null)
            return -1;
        if(playerList == null)
            return -1;
        for(int i = 0; i < playerListModel.getSize(); i++)
            if(((String)playerListModel.elementAt(i)).indexOf((new StringBuilder("[")).append(player.index).append("]").toString()) >= 0)
                return i;

        // The comparison is by string, not by number. For index 7, "[12] ann" sorts before "[7]"
        // because '1' < '7', while "[8] bob" sorts after it, so 7 would be inserted ahead of the
        // "[8]" row.
        for(int j = 0; j < playerListModel.getSize(); j++)
            if(((String)playerListModel.elementAt(j)).compareTo((new StringBuilder("[")).append(player.index).append("]").toString()) > 0)
                return j;

        return -1;
    }

    // The row that shows this player; -1 when he is not listed, where indexOfPlayer gives the row
    // he would be inserted at.
    private int rowOfPlayer(Player player)
    {
        // For index 7 and rows "[5] a", "[8] b", indexOfPlayer returns the insertion point 1.
        // Since "[8] b" lacks "[7]", this returns -1.
        int i = indexOfPlayer(player);
        if(i >= 0 && ((String)playerListModel.elementAt(i)).indexOf((new StringBuilder("[")).append(player.index).append("]").toString()) < 0)
            return -1;
        return i;
    }

    final void disconnect()
    {
        // Works with or without a session. It hides the logged-in menu items, closes the
        // connection, discards the whole main tab with its chat and lists, and shows the login
        // item again, so a later login needs buildLayout to rebuild the tab.
        logoutItem.setVisible(false);
        roomListItem.setVisible(false);
        if(session != null)
            session.disconnect();
        session = null;
        if(mainTabs != null)
        {
            mainTabs.removeAll();
            remove(mainTabs);
        }
        mainTabs = null;
        loginItem.setVisible(true);
        repaint();
    }

    final void resetChatTarget()
    {
        // -1 in both ids means neither a channel nor a whisper target, so sendChatInput falls back
        // to table or lobby chat.
        session.chatChannelId = -1;
        session.whisperTargetId = -1;
        setPrompt("");
    }

    final void selectChannel()
    {
        System.out.println((new StringBuilder("[")).append((String)channelList.getSelectedValue()).append("]").toString());
        ChatChannel chatchannel;
        // Switches typed text to the selected channel and clears any whisper target; a name with
        // no matching channel leaves the current target as it is.
        if((chatchannel = session.chatHandler.findChannelByName((String)channelList.getSelectedValue())) == null)
        {
            return;
        } else
        {
            session.whisperTargetId = -1;
            session.chatChannelId = chatchannel.id;
            setPrompt((new StringBuilder("[")).append(chatchannel.name).append("]: ").toString());
            return;
        }
    }

    final void openPrivateChat()
    {
        // The second space-separated token of the selected row is taken as the player's name, so
        // this relies on rows showing the name after the first space.
        String as[] = ((String)playerList.getSelectedValue()).split(" ", 0);
        Player player;
        if((player = Player.getByName(as[1])) == null)
            return;
        // Selecting one's own row does not start a whisper.
        if(player == session.localPlayer)
        {
            return;
        } else
        {
            System.out.println((new StringBuilder("addChat(")).append(player.index).append(")").toString());
            session.whisperTargetId = player.index;
            session.chatChannelId = -1;
            setPrompt((new StringBuilder("To ")).append(player.tag).append(": ").toString());
            return;
        }
    }

    final void removePlayerText(Player player)
    {
        try
        {
            // The row is found through rowOfPlayer, and any error from the model is logged rather
            // than thrown.
            playerListModel.remove(rowOfPlayer(player));
            return;
        }
        catch(Exception exception)
        {
            System.err.println((new StringBuilder("removePlayerText error:")).append(exception).toString());
            return;
        }
    }

    final void setPrompt(String s)
    {
        System.out.println("setOutMsgPrompt()");
        // A null prompt counts as empty. The label is resized to its text and the field to the
        // rest of the 500-pixel row, then the frame is repacked; like buildLayout, this needs a
        // displayable label for getGraphics.
        if(s == null)
            s = "";
        promptLabel.setText(s);
        promptLabel.setPreferredSize(new Dimension(promptLabel.getGraphics().getFontMetrics().stringWidth(promptLabel.getText()), 19));
        inputField.setPreferredSize(new Dimension(500 - promptLabel.getPreferredSize().width, 19));
        pack();
    }
    
    final void appendHtml(String as)
    {
        // Appends the line's text, in its parsed colour, with smiley codes drawn as icons,
        // followed by a newline, then scrolls to the end. The lock on chatPane keeps lines
        // appended from different threads from interleaving.
        synchronized(chatPane)
        {
            // Keeps the pane bounded: once it holds 2048 characters or more, the oldest 512 are
            // removed before the new line is added.
            if(chatPane.getText().length() >= 2048)
                try
                {
                    chatDocument.remove(0, 512);
                }
                catch(BadLocationException _ex) { }
            
            Style style = chatDocument.addStyle("icon", null);
            // Newlines become <br> so the HTML parser sees them as line breaks.
            String s = as.replaceAll("\n", "<br>");
            parsedAttributes = null;
            try
            {
                // Parse errors are ignored, and whatever text was collected before a failure is
                // still appended.
                parsedText.setLength(0);
                StringReader reader = new StringReader(s);
                (new ParserDelegator()).parse(reader, htmlCallback, false);
                
            }
            catch(Exception _ex) { }
            try
            {
                messageAttributes = new SimpleAttributeSet();
                StyleConstants.setForeground(messageAttributes, chatForeground);
                // Only an attribute named "color" is used; without one the line keeps the default
                // chatForeground.
                if(parsedAttributes != null)
                {
                	Enumeration enumeration = parsedAttributes.getAttributeNames();
                    while(enumeration.hasMoreElements())
                    {
                        Object obj;
                        if((obj = enumeration.nextElement()).toString().equals("color"))
                            StyleConstants.setForeground(messageAttributes, Utils.parseHexColor((String)parsedAttributes.getAttribute(obj)));
                    }

                }
                String s1 = parsedText.toString();
                int i = 0;
                // insert text, replacing the earliest smiley code each time with its icon
                do
                {
                    // k holds the earliest position of any smiley code at or after i, and l its
                    // index in Config.smileys. Codes are scanned from the last entry down, and
                    // only a strictly earlier position replaces the current one, so on a tie the
                    // entry with the higher index wins.
                    int k = -1;
                    int l = -1;
                    for(int i1 = Config.smileys.length - 1; i1 >= 0; i1--)
                    {
                        int j;
                        if((j = s1.indexOf(Config.smileys[i1][0], i)) == -1 || k != -1 && (j >= k || k == -1 || j == -1))
                            continue;
                        l = i1;
                        k = j;
                    }

                    // No smiley code is left, so the rest of the text goes in and the loop ends.
                    if(k == -1)
                    {
                        chatDocument.insertString(chatPane.getDocument().getLength(), s1.substring(i, s1.length()), messageAttributes);
                        break;
                    }
                    // Example: in "hi :) ok" with ":)" found at 3, this inserts "hi ", then the
                    // code under the icon style, then sets i to 5, and the next pass inserts "
                    // ok".
                    if(k > 0)
                        chatDocument.insertString(chatPane.getDocument().getLength(), s1.substring(i, k), messageAttributes);
                    // Icons are loaded on first use from Config.baseUrl plus "graphics/" and the
                    // file name in Config.smileys, then cached in Icons.icons under the same
                    // index.
                    if(Icons.icons[l] == null)
                        Icons.icons[l] = new ImageIcon(Toolkit.getDefaultToolkit().getImage(new URL(Config.baseUrl, (new StringBuilder("graphics/")).append(Config.smileys[l][1]).toString())));
                    StyleConstants.setIcon(style, Icons.icons[l]);
                    // The code's characters are inserted under the icon style, so the pane draws
                    // the icon in their place while the document still holds the text.
                    chatDocument.insertString(chatPane.getDocument().getLength(), Config.smileys[l][0], style);
                    i = k + Config.smileys[l][0].length();
                } while(true);
            }
            catch(Exception exception)
            {
                // An error here, such as a bad icon URL, is printed and the rest of the line is
                // lost, but the newline below is still added.
                System.out.println(exception);
            }
            try
            {
                chatDocument.insertString(chatPane.getDocument().getLength(), "\n", messageAttributes);
            }
            catch(BadLocationException _ex) { }
            // Moving the caret to the end scrolls the pane to the newest line.
            chatPane.setCaretPosition(chatPane.getDocument().getLength());
        }
    }

    public final void appendChatMessage(String s, String s1, String s2)
    {
        // Formats the three arguments as "[s] [s1]: s2" in the whisper colour.
        appendHtml((new StringBuilder("<font color=")).append(whisperColor).append(">[").append(s).append("] [").append(s1).append("]: ").append(s2).append("</font>").toString());
    }

    public final void appendMessage(String s)
    {
        appendHtml(s);
    }

    public final void appendError(String s)
    {
        appendHtml((new StringBuilder("<font color=")).append(errorColor).append(">[Error]: ").append(s).append("</font>").toString());
    }

    public final void appendChannelError(String s, String s1)
    {
        // Without a channel name this is the same as appendError.
        if(s1 == null || s1.length() == 0)
            appendError(s);
        else
            appendHtml((new StringBuilder("<font color=")).append(errorColor).append(">[Error] [").append(s1).append("]: ").append(s).append("</font>").toString());
    }

    public final void appendSystemMessage(String s)
    {
        appendHtml((new StringBuilder("<font color=")).append(systemColor).append(">").append(s).append("</font>").toString());
    }

    final void appendNotice(String s)
    {
        appendHtml((new StringBuilder("<font color=")).append(highlightColor).append(">").append(s).append("</font>").toString());
    }

    final void sendChatInput()
    {
        // Rejects banned words, runs slash commands, and otherwise sends the text to the current
        // channel, the whisper target, the table or the lobby, in that order of precedence. The
        // field is cleared at the end even when nothing was sent.
        if(inputField.getText().length() <= 0)
            return;
        for(byte byte0 = 0; byte0 < bannedWords.length; byte0++)
            if(inputField.getText().replaceAll(" ", "").toLowerCase().indexOf(bannedWords[byte0]) >= 0)
            {
                inputField.setText("");
                Utils.beep2((byte)1);
                return;
            }

        // Only the copy that is sent has '<' replaced with "&lt;"; command detection below still
        // reads the raw field.
        String s = inputField.getText().replaceAll("<", "&lt;");
        if(inputField.getText().charAt(0) == '/')
        {
            String s1;
            // The command word is everything between the slash and the first space, lower-cased:
            // "/Join room x" gives "join".
            if(inputField.getText().indexOf(' ') != -1)
                s1 = inputField.getText().toLowerCase().substring(1, inputField.getText().indexOf(' '));
            else
                s1 = inputField.getText().toLowerCase().substring(1, inputField.getText().length());
            System.out.println(s1);
            if(s1.equals("join"))
            {
                // The text is split into at most three parts, so the third keeps its spaces, and
                // missing parts are passed as empty strings; a bare "/join" passes two empty
                // strings.
                String as[] = Utils.collapseSpaces(s).split(" ", 3);
                if(as.length >= 3)
                    session.chatHandler.joinChannel(session.localPlayer.index, as[1], as[2]);
                else
                if(as.length == 2)
                    session.chatHandler.joinChannel(session.localPlayer.index, as[1], "");
                else
                if(as.length == 1)
                    session.chatHandler.joinChannel(session.localPlayer.index, "", "");
            } else
            if(s1.equals("leave"))
            {
                String as1[] = Utils.collapseSpaces(s).split(" ", 3);
                // The channel must be known locally. The leave request, packet type 38 with
                // subtype 4, carries the local player id and the channel name.
                if(as1.length >= 2)
                {
                    ChatHandler chathandler = session.chatHandler;
                    if(chathandler.findChannelByName(as1[1]) == null)
                        chathandler.client.window.appendNotice("Invalid chat channel!");
                    else
                    {
                        chathandler.outgoing.resetCounts();
                        chathandler.outgoing.writeInt(chathandler.client.localPlayerId);
                        chathandler.outgoing.writeString(as1[1]);
                        chathandler.client.send(MessageFactory.createPacket(38, (byte)4, (byte)-1, chathandler.outgoing));
                    }
                }
            } else
            if(s1.equals("chatwho"))
            {
                String as2[] = Utils.collapseSpaces(s).split(" ", 3);
                // A bare "/chatwho" asks the server, but only when the local player's flags exceed
                // 10; with a channel name, the member list is built from local state instead.
                if(as2.length == 1)
                {
                    ChatHandler chathandler = session.chatHandler;
                    System.out.println("queryChatWho()");
                    if(chathandler.client.localPlayer.flags > 10)
                    {
                        chathandler.outgoing.resetCounts();
                        chathandler.outgoing.writeInt(chathandler.client.localPlayer.index);
                        chathandler.client.send(MessageFactory.createPacket(38, (byte)11, (byte)-1, chathandler.outgoing));
                    } else
                    {
                        chathandler.client.window.appendError("Insufficient privilege to use this command!");
                    }
                } else
                {
                    ChatHandler chathandler = session.chatHandler;
                    String channelName = as2[1];
                    ChatChannel chatchannel;
                    if((chatchannel = chathandler.findChannelByName(channelName)) != null)
                    {
                        StringBuffer stringbuffer = new StringBuffer((new StringBuilder("Channel [")).append(channelName).append("] member list:").toString());
                        for(ListIterator listiterator = chatchannel.members.listIterator(0);listiterator.hasNext();)
                        {
                            Player player = (Player)listiterator.next();
                            // The first member gets no comma because the header ends in ":" with
                            // no following space yet, and the owner is marked with "*". For owner
                            // a and member b this gives "Channel [x] member list: *a, b.".
                            stringbuffer.append((stringbuffer.indexOf(": ") >= 0 ? "," : "")+" "+(player.index == chatchannel.ownerId ? "*" : "")+player.tag);
                        }

                        stringbuffer.append(".");
                        chathandler.client.window.appendNotice(stringbuffer.toString());
                    } else
                    {
                        chathandler.client.window.appendError("Invalid chat channel!");
                    }
                }
            } else
            if(s1.equals("invite"))
            {
                // The player comes second and the channel third; with a limit of 4, any further
                // words land in a fourth part and do not reach the channel name.
                String as3[] = Utils.collapseSpaces(s).split(" ", 4);
                if(as3.length >= 3)
                    session.chatHandler.inviteToChannel(as3[1], as3[2]);
                else
                    appendError("Invalid format! Usage: /chatinvite <player> <channel>");
            } else
            if(s1.equals("pack"))
                pack();
            else
            if(session.localPlayer.flags > 99)
                session.send(MessageFactory.createTextMessage((byte)0, s));
        } else
        if(session.chatChannelId >= 0)
        {
            ChatHandler chathandler = session.chatHandler;
            chathandler.outgoing.resetCounts();
            chathandler.outgoing.writeInt(session.chatChannelId);
            chathandler.outgoing.writeInt(chathandler.client.localPlayerId);
            chathandler.outgoing.writeString(s);
            chathandler.client.send(MessageFactory.createPacket(38, (byte)6, (byte)-1, chathandler.outgoing));
        } else
        if(session.whisperTargetId >= 0)
        {
            ChatHandler chathandler = session.chatHandler;
            Player player;
            // An unknown whisper target drops the message. Otherwise the packet holds the sender
            // id, the target's tag and the text.
            if((player = Player.getById(session.whisperTargetId)) != null)
            {
                chathandler.outgoing.resetCounts();
                chathandler.outgoing.writeInt(session.localPlayerId);
                chathandler.outgoing.writeString(player.tag);
                chathandler.outgoing.writeString(s);
                chathandler.client.send(MessageFactory.createPacket(38, (byte)9, (byte)0, chathandler.outgoing));
            }
        } else
        if(gameState != null)
        {
            if(session.localPlayer.seat != null)
                session.send(MessageFactory.createTextMessage((byte)1, s));
        } else
        {
            session.send(MessageFactory.createTextMessage((byte)4, s));
        }
        inputField.setText("");
    }

    final void updatePlayerText(Player player)
    {
        // Only rewrites rows that already exist; unlike addPlayerText, it never inserts a player.
        if(rowOfPlayer(player) == -1)
            return;
        try
        {
            playerListModel.setElementAt(player.toString(), rowOfPlayer(player));
            return;
        }
        catch(Exception exception1)
        {
            System.err.println((new StringBuilder("updatePlayerText error:")).append(exception1).toString());
        }
    }

    final void refreshPlayerList(Seat seat)
    {
        // Rewrites the row of each listed player in the seat; empty slots and unlisted players are
        // skipped.
        if(seat == null)
            return;
        for(int i = 0; i < seat.players.length; i++)
        {
            Player player;
            if((player = seat.players[i]) == null || rowOfPlayer(player) == -1)
                continue;
            playerListModel.setElementAt(player.toString(), rowOfPlayer(player));
        }

    }

    protected final void confirmExit()
    {
        Object aobj[] = {
            "\u662F", "\u5426"
        };
        // Option type 0 is YES_NO_OPTION and message type 3 is QUESTION_MESSAGE, with the second
        // button as the default. Only the first button, index 0, goes on to exit; closing the
        // dialog returns -1 and keeps the program running.
        int i = JOptionPane.showOptionDialog(this, "\u8ACB\u78BA\u5B9A\u7D50\u675F\u7A0B\u5F0F.", "", 0, 3, null, aobj, aobj[1]);
        if(i != 0)
            return;
        // The session is disconnected before System.exit, so the connection is closed explicitly
        // rather than left to process exit.
        if(session != null)
        {
            session.disconnect();
            session = null;
        }
        System.exit(0);
    }

    /**
     * Defaults for the chat pane and tabs: green text on black, and a plain 12-point font that
     * buildLayout uses for the tab titles.
     */
    static 
    {
        chatBackground = new Color(0, 0, 0);
        chatForeground = new Color(0, 255, 0);
        fontSize = 12;
        chatFont = new Font("ScansSerif", 0, 12);
    }
}
