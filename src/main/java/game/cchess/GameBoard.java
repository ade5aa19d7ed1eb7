/*
 * Runs the client side of one Chinese chess table: it builds the window, tracks whose turn it is
 * and each player's clock, and turns local mouse drags into move messages for the server. Incoming
 * server data drives the game through startGame, restoreGame and handleMessage, which read from
 * the shared session input stream and update the PieceMap position, the BoardPanel and the side
 * labels. Local input is accepted only while canMove is true, and setInteractive keeps that flag,
 * the resign and draw buttons and the board cursor in step. When a seat is empty and the local
 * user plays rather than watches, a RobotPlayer thread is started and asked for a move whenever
 * the opponent is to move.
 */
package game.cchess;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import app.core.MessageFactory;
import app.core.Utils;

/**
 * Chinese chess game window with drag-and-drop piece movement, timers,
 * and draw/resign controls.
 */
final class GameBoard extends JPanel {

    ChatClientFrame app;
    BoardPanel board;
    private MovePanel moveList;

    JFrame frame = null;
    private JPanel buttonPanel = null;

    /**
     * Set by the server at game start; startGame also derives the first mover from it as (gameId +
     * 1) % 2.
     */
    byte gameId;
    /**
     * Rating per seat index, read from the server in startGame and shown by updateLabels through
     * redSide and blackSide.
     */
    private int[] scores = new int[2];

    /**
     * Seat index (0 or 1) of the local player; for an observer it is the seat taken from
     * seat.seatIndexes.
     */
    private byte mySide;
    /**
     * Seat index of the player to move, toggled with (turn + 1) % 2 after each accepted move.
     */
    byte turn;
    /**
     * Colour the local seat plays: 0 for red, 1 for black, since startGame makes the seat that
     * moves first red.
     */
    byte side;
    /**
     * The other colour, always (side + 1) % 2; handleMessage uses it to test the opponent's king
     * for checkmate.
     */
    private byte waitingSide;
    /**
     * Gates every mouse handler and mirrors the enabled state of the resign and draw buttons.
     */
    private boolean canMove;
    /**
     * 0 when no draw is pending, 1 after the local player asked for one, 2 while the local player
     * answers a request.
     */
    private byte drawState = 0;
    /**
     * Seat indexes playing red and black; they pick which entries of scores, gameTime, totalTime
     * and winCounts fill each column.
     */
    private byte redSide;
    private byte blackSide;
    private boolean observing;
    private boolean robotGame;
    /**
     * Wall-clock time when the current move began, used by onMouseReleased to count the seconds a
     * move took.
     */
    long moveStartTime;
    /**
     * Seconds spent on the last move, either measured locally or read from a move message.
     */
    int lastMoveSeconds;

    /**
     * Per-seat seconds for this game and across games; both grow by lastMoveSeconds for the seat
     * that moved.
     */
    private int[] gameTime = new int[2];
    private int[] totalTime = new int[2];

    /**
     * Wins for seat 0 and seat 1 at indexes 0 and 1, draws at index 2; their sum is the
     * games-played total in the labels.
     */
    private byte[] winCounts = new byte[3];
    /**
     * One clock shared by both colours; updateTurnDisplay moves it onto the label of whichever
     * colour is to move.
     */
    private CountdownClock timer;
    BoardRules rules = new BoardRules();

    private RobotPlayer robot;
    PieceMap position = new PieceMap();
    private Thread robotThread = null;
    /**
     * Move records kept across games; entries are reused by index and the vector only grows when
     * moveCount passes its size.
     */
    Vector moves = new Vector(100);
    int moveCount = 0;

    private JPanel infoPanel;
    private JLabel redName, blackName;
    private JLabel redScore, blackScore;
    private JLabel redTimer, blackTimer;
    private JLabel redGameTime, blackGameTime;
    private JLabel redTotalTime, blackTotalTime;
    private JLabel redWins, blackWins;

    JButton leaveButton;
    JButton resignButton;
    JButton drawButton;

    private final Color cyanColor = new Color(191, 242, 242);
    private final Color lavenderColor = new Color(191, 183, 255);

    /**
     * Lays out the board on the left and a right column of info labels, move list and buttons,
     * opens the frame, decides player or observer role, and wires the listeners.
     */
    GameBoard(ChatClientFrame mainWindow) {
        this.app = mainWindow;
        // A null layout means every child is placed by explicit setSize and setLocation calls, as
        // below.
        setLayout(null);

        this.board = new BoardPanel(mainWindow);
        this.board.setSize(new Dimension(440, 500));
        add(this.board);
        this.board.setLocation(5, 5);

        JPanel rightPanel;
        (rightPanel = new JPanel()).setSize(new Dimension(300, 500));
        add(rightPanel);
        rightPanel.setLocation(440, 0);

        JLabel redLabel = new JLabel("紅方", 0);
        JLabel blackLabel = new JLabel("黑方", 0);

        // Three columns: a row caption, then the red value, then the black value; the labels use
        // centre alignment (0).
        this.infoPanel = new JPanel(new GridLayout(0, 3, 1, 1));

        this.infoPanel.add(new JLabel(" "));
        this.infoPanel.add(redLabel);
        this.infoPanel.add(blackLabel);

        this.infoPanel.add(new JLabel(" "));
        this.infoPanel.add(redName = new JLabel("", 0));
        this.infoPanel.add(blackName = new JLabel("", 0));
        this.redName.setBackground(cyanColor);
        this.redName.setOpaque(true);
        this.blackName.setBackground(cyanColor);
        this.blackName.setOpaque(true);

        this.infoPanel.add(new JLabel("棋藝評分"));
        this.infoPanel.add(this.redScore = new JLabel("", 0));
        this.infoPanel.add(this.blackScore = new JLabel("", 0));
        this.redScore.setBackground(lavenderColor);
        this.redScore.setOpaque(true);
        this.blackScore.setBackground(lavenderColor);
        this.blackScore.setOpaque(true);

        this.infoPanel.add(new JLabel("此步計時"));
        this.infoPanel.add(this.redTimer = new JLabel("", 0));
        this.infoPanel.add(this.blackTimer = new JLabel("", 0));
        this.redTimer.setBackground(cyanColor);
        this.redTimer.setOpaque(true);
        this.blackTimer.setBackground(cyanColor);
        this.blackTimer.setOpaque(true);

        this.infoPanel.add(new JLabel("此局時間"));
        this.infoPanel.add(this.redGameTime = new JLabel("0:00", 0));
        this.infoPanel.add(this.blackGameTime = new JLabel("0:00", 0));
        this.redGameTime.setBackground(lavenderColor);
        this.redGameTime.setOpaque(true);
        this.blackGameTime.setBackground(lavenderColor);
        this.blackGameTime.setOpaque(true);

        this.infoPanel.add(new JLabel("總時間"));
        this.infoPanel.add(this.redTotalTime = new JLabel("0:00", 0));
        this.infoPanel.add(this.blackTotalTime = new JLabel("0:00", 0));
        this.redTotalTime.setBackground(cyanColor);
        this.redTotalTime.setOpaque(true);
        this.blackTotalTime.setBackground(cyanColor);
        this.blackTotalTime.setOpaque(true);

        this.infoPanel.add(new JLabel("獲勝局數"));
        this.infoPanel.add(this.redWins = new JLabel("0/0", 0));
        this.infoPanel.add(this.blackWins = new JLabel("0/0", 0));
        this.redWins.setBackground(lavenderColor);
        this.redWins.setOpaque(true);
        this.blackWins.setBackground(lavenderColor);
        this.blackWins.setOpaque(true);

        rightPanel.add(this.infoPanel);
        this.moveList = new MovePanel();
        rightPanel.add(this.moveList);

        // Two-row button grid; the unnumbered button flips the board's viewpoint by setting
        // board.side to 1 - side, so 0 and 1 swap.
        this.buttonPanel = new JPanel(new GridLayout(2, 0));
        this.buttonPanel.add(this.drawButton = new JButton("議和"));
        this.buttonPanel.add(this.resignButton = new JButton("認輸"));
        ((JButton) this.buttonPanel.add(new JButton("改變視點"))).addActionListener(e -> this.board.setSide((byte) (1 - this.board.side)));
        this.buttonPanel.add(this.leaveButton = new JButton("離開棋局"));
        rightPanel.add(this.buttonPanel);

        this.timer = new CountdownClock(this.redTimer, 3600);
        this.timer.setDisplayMode(CountdownClock.MODE_ELAPSED);

        this.frame = new JFrame("棋局");
        // DO_NOTHING_ON_CLOSE, so clicking the close box does not close the window by itself;
        // closing goes through the window listener added below.
        this.frame.setDefaultCloseOperation(0);
        this.frame.setResizable(false);
        this.frame.add(this);
        this.frame.setSize(new Dimension(740, 540));
        this.frame.setVisible(true);

        // Seats 0 and 1 are players; higher indices are observers
        if (mainWindow.session.localPlayer.seatIndex < 2) {
            this.mySide = mainWindow.session.localPlayer.seatIndex;
            this.observing = false;
        } else {
            // Observers sit at seat indexes 2 and up; they take the side of the player seat that
            // seatIndexes maps them to.
            this.mySide = mainWindow.session.localPlayer.seat.seatIndexes[mainWindow.session.localPlayer.seatIndex];
            this.observing = true;
        }

        this.side = this.mySide;
        // Provisional until startGame or restoreGame sets the colours from gameId.
        this.waitingSide = (byte) ((this.side + 1) % 2);

        // A robot plays only when one player slot is empty and the local user is a player, not an
        // observer.
        this.robotGame = ((mainWindow.session.localPlayer.seat.players[0] == null)
                || (mainWindow.session.localPlayer.seat.players[1] == null)) && (!this.observing);
        if (this.robotGame) {
            this.robot = new RobotPlayer(this);
            this.robot.mode = 0;
            this.robotThread = new Thread(this.robot);
            this.robotThread.start();
        }

        // One listener instance serves the panel, the board and the three action buttons, and
        // dispatches to the on* handlers here.
        BoardMouseListener mouseListener = new BoardMouseListener(this);
        addMouseListener(mouseListener);
        this.board.addMouseListener(mouseListener);
        this.leaveButton.addMouseListener(mouseListener);
        this.resignButton.addMouseListener(mouseListener);
        this.drawButton.addMouseListener(mouseListener);

        BoardMotionListener motionListener = new BoardMotionListener(this);
        addMouseMotionListener(motionListener);
        this.board.addMouseMotionListener(motionListener);

        BoardWindowListener windowListener = new BoardWindowListener(this);
        this.frame.addWindowListener(windowListener);
    }

    static void noOp() {
    }

    /**
     * Counts a finished game and, from one client, reports it to the server. resultType 0 is a
     * draw, 1 a win for seat side, 2 a win for the other seat; e.g. side 1 with type 2 increments
     * winCounts[0].
     */
    private void recordResult(byte side, byte resultType) {
        switch (resultType) {
            case 0:
                this.winCounts[2]++;
                break;
            case 1:
                this.winCounts[side]++;
                break;
            case 2:
                this.winCounts[(byte) ((side + 1) % 2)]++;
                break;
            default:
                break;
        }

        // Only the client owning seat side, or the client hosting a robot game, sends the result
        // as game message type 1, after a two-second pause on the calling thread.
        if (((side == this.mySide) && (!this.observing)) || (this.robotGame)) {
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
            }
            this.app.session.send(MessageFactory.createGameMessage(this.gameId, side, (byte) 1,
                    (byte) 0, resultType, (byte) 0, (byte) 0, 0));
        }
    }

    /**
     * Initializes a new game from the server's start data, including board
     * setup, player assignment, and timer start.
     */
    final void startGame() throws IOException {
        // Reads the game id and then one int rating per seat, in that order, from the session
        // stream.
        this.gameId = this.app.session.input.readByte();
        int i;
        for (byte b = 0; b < 2; b++) {
            this.scores[b] = this.app.session.input.readInt();
        }
        this.drawState = 0;
        this.board.message = null;

        // Example: gameId 4 gives turn 1, so seat 1 moves first and, below, plays red.
        this.turn = (byte) ((this.gameId + 1) % 2);

        // The seat that moves first is red (colour 0); the local player is red only when that seat
        // is theirs.
        this.side = (this.turn == this.mySide) ? (byte) 0 : (byte) 1;

        this.waitingSide = (byte) ((this.side + 1) % 2);

        if (this.side == 0) {
            this.redSide = this.mySide;
            this.blackSide = (byte) ((this.mySide + 1) % 2);
        } else {
            this.blackSide = this.mySide;
            this.redSide = (byte) ((this.mySide + 1) % 2);
        }

        // An empty seat is the robot, so its name falls back to a fixed robot label.
        this.redName.setText((this.app.session.localPlayer.seat.players[this.redSide] == null)
                ? "Robot Baby 6" : this.app.session.localPlayer.seat.players[this.redSide].tag);
        this.blackName.setText((this.app.session.localPlayer.seat.players[this.blackSide] == null)
                ? "Robot Baby 6" : this.app.session.localPlayer.seat.players[this.blackSide].tag);
        updateLabels();

        // Only the counter is reset; the moves vector keeps its old Move objects for reuse by
        // handleMessage.
        this.moveCount = 0;
        this.moveList.clearMoves();

        PieceMap position = this.position;
        // Both maps are cleared before placing pieces so nothing from a previous game remains: 90
        // squares and 32 pieces.
        for (i = 0; i < 90; i++) {
            position.squareToPiece[i] = -1;
        }
        for (i = 0; i < 32; i++) {
            position.pieceToSquare[i] = -1;
        }

        // Pieces 0 to 15 go on rows 0 to 3 and pieces 16 to 31 take the matching columns on rows 9
        // to 6.
        this.rules.setPiece(position, (byte) 0, 4, 0);
        this.rules.setPiece(position, (byte) 1, 0, 0);
        this.rules.setPiece(position, (byte) 2, 8, 0);
        this.rules.setPiece(position, (byte) 3, 1, 0);
        this.rules.setPiece(position, (byte) 4, 7, 0);
        this.rules.setPiece(position, (byte) 5, 1, 2);
        this.rules.setPiece(position, (byte) 6, 7, 2);
        this.rules.setPiece(position, (byte) 7, 3, 0);
        this.rules.setPiece(position, (byte) 8, 5, 0);
        this.rules.setPiece(position, (byte) 9, 2, 0);
        this.rules.setPiece(position, (byte) 10, 6, 0);
        this.rules.setPiece(position, (byte) 11, 0, 3);
        this.rules.setPiece(position, (byte) 12, 2, 3);
        this.rules.setPiece(position, (byte) 13, 4, 3);
        this.rules.setPiece(position, (byte) 14, 6, 3);
        this.rules.setPiece(position, (byte) 15, 8, 3);
        this.rules.setPiece(position, (byte) 16, 4, 9);
        this.rules.setPiece(position, (byte) 17, 0, 9);
        this.rules.setPiece(position, (byte) 18, 8, 9);
        this.rules.setPiece(position, (byte) 19, 1, 9);
        this.rules.setPiece(position, (byte) 20, 7, 9);
        this.rules.setPiece(position, (byte) 21, 1, 7);
        this.rules.setPiece(position, (byte) 22, 7, 7);
        this.rules.setPiece(position, (byte) 23, 3, 9);
        this.rules.setPiece(position, (byte) 24, 5, 9);
        this.rules.setPiece(position, (byte) 25, 2, 9);
        this.rules.setPiece(position, (byte) 26, 6, 9);
        this.rules.setPiece(position, (byte) 27, 0, 6);
        this.rules.setPiece(position, (byte) 28, 2, 6);
        this.rules.setPiece(position, (byte) 29, 4, 6);
        this.rules.setPiece(position, (byte) 30, 6, 6);
        this.rules.setPiece(position, (byte) 31, 8, 6);

        // Copies the position into the panel's screen squares before the viewpoint is set and the
        // panel repaints.
        syncBoard(position, this.board);
        this.board.setSide(this.side);

        this.gameTime[1] = 0;
        this.gameTime[0] = 0;

        // Resets the robot's game flags and opening-book cursor so it starts a fresh game.
        if (this.robotGame) {
            this.robot.newGame = true;
            this.robot.gameOver = false;
            this.robot.bookIndex = 0;
            this.robot.bookSize = this.robot.book.size();
        }

        // Input is enabled only for the player whose seat moves first; observers never get it.
        setInteractive((this.mySide == this.turn) && (!this.observing));

        updateTurnDisplay();
        this.moveStartTime = System.currentTimeMillis();

        // If the robot's seat moves first, it is asked for a move right away.
        if ((this.mySide != this.turn) && (this.robotGame)) {
            this.robot.requestMove();
        }

        repaint();
    }

    /**
     * Restores the board state sent by the server for a game in progress.
     */
    public final void restoreGame() throws IOException {
        // Reads, in order, the game id, the seat to move, 32 piece squares, two game times, two
        // total times and three win counts.
        this.gameId = this.app.session.input.readByte();
        this.turn = this.app.session.input.readByte();

        // A short read is reported to the server as a text message; parsing then continues with
        // the following fields.
        if (this.app.session.input.readNBytes(this.position.pieceToSquare, 0, 32) != 32) {
            this.app.session.send(MessageFactory.createTextMessage((byte) 2, "read problem!!!"));
        }

        this.gameTime[0] = this.app.session.input.readInt();
        this.gameTime[1] = this.app.session.input.readInt();
        this.totalTime[0] = this.app.session.input.readInt();
        this.totalTime[1] = this.app.session.input.readInt();
        this.app.session.input.readFully(this.winCounts, 0, 3);

        // Colour is derived from gameId exactly as in startGame, so a restored game shows the same
        // red and black seats.
        this.side = (this.mySide == (byte) ((this.gameId + 1) % 2))
                ? (byte) 0 : (byte) 1;

        this.waitingSide = (byte) ((this.side + 1) % 2);

        PieceMap position = this.position;
        int i;
        // squareToPiece is rebuilt from pieceToSquare; a square outside 0 to 89, such as -1 for a
        // captured piece, leaves that piece off the board.
        for (i = 0; i < 90; i++) {
            position.squareToPiece[i] = -1;
        }
        for (i = 0; i < 32; i++) {
            byte square = position.pieceToSquare[i];
            if (square >= 0 && square < position.squareToPiece.length) {
                position.squareToPiece[square] = (byte) i;
            } else {
                position.pieceToSquare[i] = -1;
            }
        }

        if (this.side == 0) {
            this.redSide = this.mySide;
            this.blackSide = (byte) ((this.mySide + 1) % 2);
        } else {
            this.blackSide = this.mySide;
            this.redSide = (byte) ((this.mySide + 1) % 2);
        }

        this.redName.setText((this.app.session.localPlayer.seat.players[this.redSide] == null)
                ? "Robot Baby 6" : this.app.session.localPlayer.seat.players[this.redSide].tag);
        this.blackName.setText((this.app.session.localPlayer.seat.players[this.blackSide] == null)
                ? "Robot Baby 6" : this.app.session.localPlayer.seat.players[this.blackSide].tag);
        updateLabels();

        // The move list starts empty because the restore data holds only the position, not the
        // moves made so far.
        this.moveCount = 0;
        this.moveList.clearMoves();

        syncBoard(this.position, this.board);
        this.board.setSide(this.side);
        // Input stays off after a restore; it is re-enabled only when a later move message hands
        // the turn to this seat.
        setInteractive(false);

        repaint();
    }

    /**
     * Processes incoming move messages from the server (move, resign,
     * draw request, draw accept/reject).
     */
    final void handleMessage() throws IOException {
        // The two leading bytes are read and not used; only the following message type selects the
        // branch.
        this.app.session.input.readByte();
        this.app.session.input.readByte();

        // Message types: 0 move, 2 resign, 3 draw request, 4 draw accepted, 5 draw rejected.
        switch (this.app.session.input.readByte()) {
            case 0: {
                byte piece = this.app.session.input.readByte();
                byte from = this.app.session.input.readByte();
                byte to = this.app.session.input.readByte();
                this.app.session.input.readByte();
                this.lastMoveSeconds = this.app.session.input.readInt();

                // An out-of-range piece or target square ends handling after all fields are read,
                // so the stream stays aligned and no state changes.
                if (piece < 0 || piece >= this.board.pieceAlive.length
                        || piece >= this.position.pieceToSquare.length
                        || to < 0 || to >= this.position.squareToPiece.length) {
                    return;
                }

                // Undoes the drag hiding from onMousePressed and clears the pending local move.
                this.board.pieceAlive[piece] = true;
                this.board.movingPiece = -1;

                this.moveCount++;
                // Example: with 5 stored moves and moveCount now 6, one Move is appended; in a
                // later game with moveCount 3, element 2 is reused.
                if (this.moves.size() < this.moveCount) {
                    this.moves.addElement(new Move());
                }

                ((Move) this.moves.elementAt(this.moveCount - 1)).piece = piece;
                ((Move) this.moves.elementAt(this.moveCount - 1)).from = from;
                ((Move) this.moves.elementAt(this.moveCount - 1)).to = to;

                ((Move) this.moves.elementAt(this.moveCount - 1)).captured = this.position.placePiece(piece, to);
                this.moveList.addMove((Move) this.moves.elementAt(this.moveCount - 1));

                // Time is added to the seat that made the move, before turn is flipped.
                this.gameTime[this.turn] += this.lastMoveSeconds;
                this.totalTime[this.turn] += this.lastMoveSeconds;
                updateLabels();

                Utils.beep2((byte) 1);

                this.turn = (byte) ((this.turn + 1) % 2);

                syncBoard(this.position, this.board);
                this.board.message = null;

                // After the flip, the side to move is the local colour when the turn is the local
                // seat, otherwise the other colour; if it is mated, the seat that just moved wins.
                if (this.rules.isCheckmate(this.position, (this.turn == this.mySide) ? this.side : this.waitingSide)) {
                    this.board.message = ">>將死<<";
                    repaint();
                    // recordResult with type 2 credits the other seat, e.g. turn 1 mated gives
                    // winCounts[0] one more win.
                    recordResult(this.turn, (byte) 2);
                    return;
                }

                // The check message is shown if either king is attacked, and it is cleared again
                // on the next move.
                if ((this.rules.isInCheck(this.position, (byte) 0)) || (this.rules.isInCheck(this.position, (byte) 1))) {
                    this.board.message = ">>將軍<<";
                }

                setInteractive((this.turn == this.mySide) && (!this.observing));

                updateTurnDisplay();
                repaint();
                this.moveStartTime = System.currentTimeMillis();

                // In a robot game, once the turn passes away from the local seat, the robot is
                // asked to answer.
                if ((this.turn != this.mySide) && (this.robotGame)) {
                    this.robot.requestMove();
                    return;
                }
                break;
            }
            case 2: {
                skipPacket();
                // Resign is sent during the resigner's own turn, so the seat at turn is the one
                // named and the other seat is credited.
                this.app.appendHtml("CChess> " + this.app.session.localPlayer.seat.players[this.turn].tag + " resigned!");
                recordResult(this.turn, (byte) 2);
                return;
            }
            case 3: {
                skipPacket();
                // Only the player not on turn answers, since a draw can be requested only during
                // one's own turn.
                if ((this.turn != this.mySide) && (!this.observing)) {
                    this.drawState = 2;
                    Object[] options = {"Yes", "No"};
                    // YES_NO_OPTION with a question icon; choosing the first option (index 0)
                    // means accept, and the default is No.
                    boolean accept = JOptionPane.showOptionDialog(this, "Acccept opponent's request for a draw", "Request draw", 0, 3, null, options, options[1]) == 0;

                    if (accept) {
                        this.app.session.send(MessageFactory.createGameMessage(this.gameId, this.turn, (byte) 4, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 0));
                    } else {
                        this.app.session.send(MessageFactory.createGameMessage(this.gameId, this.turn, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 0));
                    }
                    this.drawState = 0;
                }
                repaint();
                return;
            }
            case 4: {
                skipPacket();
                this.drawState = 0;
                this.app.appendHtml("CChess> " + this.app.session.localPlayer.seat.players[(byte) ((this.turn + 1) % 2)].tag + " accepted draw!");
                // Type 0 counts the game as a draw regardless of which seat is passed.
                recordResult(this.turn, (byte) 0);
                break;
            }
            case 5:
                skipPacket();
                // A rejection re-enables input only on the client that asked (drawState 1); other
                // clients just consume the message.
                if (this.drawState == 1) {
                    this.drawState = 0;
                    setInteractive(true);
                    repaint();
                    this.app.appendHtml("CChess> " + this.app.session.localPlayer.seat.players[(byte) ((this.turn + 1) % 2)].tag + " rejected draw!");
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Disposes the game board, stops timers, and cleans up resources.
     */
    public final void dispose() {
        // Tears the window down and drops references; the robot's running flag is cleared first so
        // its thread can see the game is over.
        this.board.setCursor(Cursor.getPredefinedCursor(0));
        if (this.robot != null) {
            this.robot.running = false;
        }
        try {
            // notifyAll needs this object's monitor; if the caller does not hold it, the
            // IllegalMonitorStateException is caught so teardown continues.
            notifyAll();
        } catch (IllegalMonitorStateException e) {
        }
        this.frame.setVisible(false);
        this.frame.remove(this);
        this.frame.dispose();
        this.frame = null;
        this.app = null;
        this.board = null;
        this.moveList = null;
        this.rules = null;
        this.robot = null;
        this.position = null;
        this.robotThread = null;
        // The vector is emptied before the reference is dropped.
        this.moves.removeAllElements();
        this.moves = null;

        if (this.timer != null) {
            this.timer.stop();
            this.timer = null;
        }
    }

    static void opponentLeft() {
    }

    /**
     * Consumes the four bytes and one int that follow the type byte, so non-move messages leave
     * the stream at the next message.
     */
    private void skipPacket() throws IOException {
        this.app.session.input.readByte();
        this.app.session.input.readByte();
        this.app.session.input.readByte();
        this.app.session.input.readByte();
        this.app.session.input.readInt();
    }

    /**
     * Prompts the user to confirm before exiting the current table.
     */
    final void confirmExitTable() {
        Object[] options = {"Yes", "No"};
        boolean confirmed = JOptionPane.showOptionDialog(this, "Confirm exit table", "Exit Table", 0, 3, null, options, options[1]) == 0;

        if (!confirmed) {
            return;
        }
        setInteractive(false);
        // Input is turned off before the table message is sent for the local seat.
        this.app.session.send(MessageFactory.createTableMessage(this.app.session.localPlayer.seat.getSeatId(), (byte) -1, (byte) 0, (byte) 0));
    }

    /**
     * Sets canMove and makes the resign and draw buttons follow it, so neither is usable outside
     * the local player's turn; the leave button is unaffected.
     */
    private void setInteractive(boolean interactive) {
        this.canMove = interactive;
        this.resignButton.setEnabled(this.canMove);
        this.drawButton.setEnabled(this.canMove);
        if (interactive) {
            // Cursor 12 is the hand cursor, shown while moves are allowed; 0 is the default
            // cursor.
            this.board.setCursor(Cursor.getPredefinedCursor(12));
        } else {
            this.board.setCursor(Cursor.getPredefinedCursor(0));
        }
    }

    /**
     * Highlights the name of the colour to move in blue on white, moves the shared clock onto that
     * colour's label and shows "-" for the other.
     */
    private void updateTurnDisplay() {
        if (this.turn == this.redSide) {
            this.timer.setTimeLabel(this.redTimer);
            this.blackTimer.setText("-");
            this.redName.setBackground(Color.WHITE);
            this.redName.setForeground(Color.BLUE);
            this.blackName.setBackground(cyanColor);
            this.blackName.setForeground(Color.BLACK);
        } else {
            this.timer.setTimeLabel(this.blackTimer);
            this.redTimer.setText("-");
            this.redName.setBackground(cyanColor);
            this.redName.setForeground(Color.BLACK);
            this.blackName.setBackground(Color.WHITE);
            this.blackName.setForeground(Color.BLUE);
        }

        // The clock is restarted on every turn change, so it times only the current move.
        this.timer.start();
        this.timer.setLabelVisible(true);
    }

    /**
     * Converts each piece's PieceMap square into the panel's square numbering; captured pieces map
     * through the same conversion.
     */
    private static void syncBoard(PieceMap fromMap, BoardPanel toBoard) {
        for (int i = 0; i < 32; i++) {
            toBoard.pieceSquares[i] = BoardRules.toScreenSquare(fromMap.pieceToSquare[i]);
        }
    }

    /**
     * Updates all player panel labels (scores, timers, win counts) based
     * on the current game state.
     */
    private void updateLabels() {
        // Values are stored per seat and shown per colour, so each lookup goes through redSide or
        // blackSide.
        this.redScore.setText(Integer.toString(this.scores[this.redSide]));
        this.blackScore.setText(Integer.toString(this.scores[this.blackSide]));
        this.redGameTime.setText(Utils.formatTime(this.gameTime[this.redSide]));
        this.blackGameTime.setText(Utils.formatTime(this.gameTime[this.blackSide]));
        this.redTotalTime.setText(Utils.formatTime(this.totalTime[this.redSide]));
        this.blackTotalTime.setText(Utils.formatTime(this.totalTime[this.blackSide]));
        // Example: winCounts {3, 1, 2} with redSide 0 shows red 3/6 and black 1/6, because draws
        // count toward the total.
        this.redWins.setText(this.winCounts[this.redSide] + "/" + (this.winCounts[0] + this.winCounts[1] + this.winCounts[2]));
        this.blackWins.setText(this.winCounts[this.blackSide] + "/" + (this.winCounts[0] + this.winCounts[1] + this.winCounts[2]));
    }

    /**
     * Handles mouse press on the board to select a piece for dragging.
     */
    final void onMousePressed(MouseEvent e) {
        // Picks up a piece of the local colour under the cursor; an empty square or an enemy piece
        // leaves nothing selected.
        if (!this.canMove) {
            return;
        }
        int mouseX = e.getX();
        int mouseY = e.getY();
        byte square;
        if ((square = this.board.squareAt(mouseX, mouseY)) != -1) {
            byte sq = BoardRules.toBoardSquare(square);
            // The panel square is converted to the PieceMap numbering before looking up which
            // piece stands there.
            if ((this.board.selectedPiece = this.position.squareToPiece[sq]) == -1) {
                return;
            }
            if (!BoardRules.isOwnPiece(this.side, this.board.selectedPiece)) {
                this.board.selectedPiece = -1;
                return;
            }
            // The piece is marked not alive while dragged; release or the next move message sets
            // it back.
            this.board.pieceAlive[this.board.selectedPiece] = false;
            this.board.selectedX = mouseX;
            this.board.selectedY = mouseY;
            repaint();
        }
    }

    /**
     * Handles mouse drag to track the cursor position of a selected piece.
     */
    final void onMouseDragged(MouseEvent e) {
        // Only moves the drag point; nothing is checked until release.
        if (!this.canMove) {
            return;
        }
        int mouseX = e.getX();
        int mouseY = e.getY();

        if (this.board.selectedPiece != -1) {
            this.board.selectedX = mouseX;
            this.board.selectedY = mouseY;
            repaint();
        }
    }

    /**
     * Handles mouse release to finalize a piece move, validate legality,
     * and send the move to the server.
     */
    final void onMouseReleased(MouseEvent e) {
        // Sends a move only if the drop square differs from the start and passes both the legality
        // and own-king safety checks; any other release returns the piece to its square.
        if (!this.canMove) {
            return;
        }
        int mouseX = e.getX();
        int mouseY = e.getY();
        if (this.board.selectedPiece != -1) {
            byte square;
            if ((square = this.board.squareAt(mouseX, mouseY)) != -1) {
                byte sq = BoardRules.toBoardSquare(square);
                if ((this.position.pieceToSquare[this.board.selectedPiece] != sq) && (this.rules.isLegalMove(this.position, this.position.pieceToSquare[this.board.selectedPiece], sq)) && (this.rules.isSafeMove(this.position, this.position.pieceToSquare[this.board.selectedPiece], sq))) {
                    setInteractive(false);
                    // Example: 12,700 ms since the turn began gives 12 seconds, as the division
                    // truncates.
                    this.lastMoveSeconds = ((int) ((System.currentTimeMillis() - this.moveStartTime) / 1000L));
                    this.board.movingPiece = this.board.selectedPiece;
                    this.board.targetSquare = BoardRules.toScreenSquare(sq);
                    // Sends the piece, its start and target squares, the piece on the target (-1
                    // if empty) and the seconds; the position changes only when handleMessage
                    // receives the move.
                    this.app.session.send(MessageFactory.createGameMessage(this.gameId, this.turn, (byte) 0, this.board.selectedPiece, this.position.pieceToSquare[this.board.selectedPiece], sq, this.position.squareToPiece[sq], this.lastMoveSeconds));

                    this.board.selectedPiece = -1;
                    repaint();
                    return;
                }
            }
            // Failed drop: the piece is drawn on its start square again and the selection is
            // cleared.
            this.board.pieceAlive[this.board.selectedPiece] = true;
            this.board.selectedPiece = -1;
            repaint();
        }
    }

    final void onClick() {
        if (!this.canMove) {
            return;
        }
    }

    static void onPress() {
    }

    static void onRelease() {
    }

    static void onDrag() {
    }

    /**
     * Handles the leave button click -- confirms exit table.
     */
    final void onLeaveClicked() {
        // The button state stands in for permission, so this handler does nothing while the button
        // is disabled.
        if (!this.leaveButton.isEnabled()) {
            return;
        }
        confirmExitTable();
    }

    /**
     * Handles the resign button click -- confirms and sends resign.
     */
    final void onResignClicked() {
        // Resign is possible only while the resign button is enabled, that is during the local
        // player's own turn.
        if (!this.resignButton.isEnabled()) {
            return;
        }
        Object[] options = {"Yes", "No"};
        boolean confirmed = JOptionPane.showOptionDialog(this, "Confirm resign game", "Resign Game", 0, 3, null, options, options[1]) == 0;

        if (!confirmed) {
            return;
        }
        setInteractive(false);
        // Input stays off after sending; the resign message from the server then records the
        // result.
        this.app.session.send(MessageFactory.createGameMessage(this.gameId, this.turn, (byte) 2, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 0));
    }

    /**
     * Asks the opponent for a draw after confirmation; in a robot game the request is answered
     * locally with a rejection and nothing is sent.
     */
    final void onDrawClicked() {
        if (!this.drawButton.isEnabled()) {
            return;
        }
        Object[] options = {"Yes", "No"};
        boolean confirmed = JOptionPane.showOptionDialog(this, "Request draw game", "Request draw", 0, 3, null, options, options[1]) == 0;

        if (!confirmed) {
            return;
        }
        if (this.robotGame) {
            this.app.appendHtml("CChess> Robot rejected draw!");
        } else {
            setInteractive(false);
            // drawState 1 marks this client as the requester, so only it re-enables input when a
            // rejection arrives.
            this.drawState = 1;
            repaint();
            this.app.session.send(MessageFactory.createGameMessage(this.gameId, this.turn, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 0));
        }
    }
}
