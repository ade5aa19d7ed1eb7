/*
 * Draws a Chinese chess board and its 32 pieces, and maps mouse points back to board squares.
 * setSize works out the cell size, margins, font and the pixel centre of each of the 90 squares,
 * then calls setSide, which fills piecePoints with the same points or with them rotated half a
 * turn. paintComponent draws pieces at piecePoints and squareAt tests clicks against them, so
 * pieces and hits follow the chosen side while the symmetric grid is drawn from squarePoints.
 * Piece positions, the selected and moving piece and the message sit in package-visible fields
 * read at paint time. Until setSize runs every point is zero and no font is set.
 */
package game.cchess;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import app.core.Utils;

// 棋盤面板
final class BoardPanel extends JPanel {

	/**
	 * Indexed by piece number 0 to 31; each value is a square number 0 to 89, and paintComponent
	 * skips a piece whose value is -1.
	 */
	byte[] pieceSquares = new byte[32];		// 棋子所在位置
	boolean[] pieceAlive = new boolean[32];	// 棋子是否存活

	/**
	 * Only 0 keeps the layout as is; setSide rotates the board for any other value.
	 */
	byte side = 0;					// 觀點
	private Color boardColor = new Color(200, 165, 0);		// 棋盤顏色
	private Color lineColor = new Color(0, 0, 0);			// 棋線
	private Color redFillColor = new Color(255, 255, 255);	// 紅方填色
	private Color blackFillColor = new Color(0, 0, 0);		// 黑方填色
	private Color redBorderColor = new Color(255, 0, 0);	// 紅方框線
	private Color blackBorderColor = new Color(255, 255, 255);	// 黑方框線
	private Color shadowColor = Color.gray;					// 陰影顏色
	private Font font;											// 字體

	/**
	 * Square n lies in column n / 10 from the left and row n % 10 from the bottom, so piece 0
	 * starts on 40, bottom centre, and piece 16 on 49, top centre. Pieces 0 to 15 are drawn in red
	 * colours, 16 to 31 in black.
	 */
	private byte[] initialSquares =
	{
		40, 0, 80, 10, 70, 12, 72, 30, 50, 20, 60, 3, 23, 43, 63, 83, 49, 9, 89, 19, 79, 17, 77, 39, 59, 29, 69, 6, 26, 46, 66, 86
	};//初始棋盤

	/**
	 * Same order as the piece numbers, so pieceNames[i] is the text drawn on piece i.
	 */
	private String[] pieceNames =
	{
		"帥", "車",	"車", "馬", "馬",
		"砲", "砲", "仕", "仕", "相",
		"相", "兵", "兵", "兵", "兵",
		"兵", "將", "車", "車", "馬",
		"馬", "炮", "炮", "士", "士",
		"象", "象", "卒", "卒", "卒",
		"卒", "卒"
	};//棋盤上的字

	/**
	 * squarePoints[n] holds the unrotated x and y pixel centre of square n.
	 */
	private int[][] squarePoints = new int[90][2];	// 各點座標
	private int[][] piecePoints = new int[90][2];	// 依觀點轉換後的各點座標
	String message = null;		// 訊息

	//每個子繪圖所需的資訊
	private int cellSize;		// 每一格的大小
	private int boardX;			// 棋盤左方靠邊
	private int boardY;			// 棋盤上方靠邊
	/**
	 * This piece is drawn at selectedX and selectedY after all pieces on their squares, so it
	 * appears on top of them.
	 */
	byte selectedPiece = -1;	// 選來動的棋子 (index)
	int selectedX;				// 選來動的棋子 (座標)
	int selectedY;				// 選來動的棋子 (座標)
	/**
	 * While this is set the piece is also drawn at targetSquare, so targetSquare must then hold a
	 * valid square.
	 */
	byte movingPiece = -1;		// 移動中的棋子
	byte targetSquare = -1;		// 目標位置

	// 準備
	public BoardPanel(final ChatClientFrame frame) {
		setBackground(boardColor);
		System.arraycopy(initialSquares, 0, pieceSquares, 0, pieceSquares.length);
		Utils.fillTrue(pieceAlive, true);
	}

	// 畫角 (參數為 squarePoints 的 index)
	private void drawCornerMarks(final Graphics graphici, int i) {
		// Each mark is two lines cellSize / 4 long meeting 3 pixels off the point on both axes;
		// squares 0 to 9 form column 0 and 80 to 89 column 8, which get only their inner half.
		if (i > 9)	// 不在最左列才畫左側的角
		{
			// 左下左
			graphici.drawLine(squarePoints[i][0] - 3, squarePoints[i][1] + 3, squarePoints[i][0] - 3 - cellSize / 4, squarePoints[i][1] + 3);
			// 左下下
			graphici.drawLine(squarePoints[i][0] - 3, squarePoints[i][1] + 3, squarePoints[i][0] - 3, squarePoints[i][1] + 3 + cellSize / 4);

			// 左上左
			graphici.drawLine(squarePoints[i][0] - 3, squarePoints[i][1] - 3, squarePoints[i][0] - 3 - cellSize / 4, squarePoints[i][1] - 3);
			// 左上上
			graphici.drawLine(squarePoints[i][0] - 3, squarePoints[i][1] - 3, squarePoints[i][0] - 3, squarePoints[i][1] - 3 - cellSize / 4);
		}
		if (i < 80)	// 不在最右列才畫右側的角
		{
			// 右下右
			graphici.drawLine(squarePoints[i][0] + 3, squarePoints[i][1] + 3, squarePoints[i][0] + 3 + cellSize / 4, squarePoints[i][1] + 3);
			// 右下下
			graphici.drawLine(squarePoints[i][0] + 3, squarePoints[i][1] + 3, squarePoints[i][0] + 3, squarePoints[i][1] + 3 + cellSize / 4);

			// 右上右
			graphici.drawLine(squarePoints[i][0] + 3, squarePoints[i][1] - 3, squarePoints[i][0] + 3 + cellSize / 4, squarePoints[i][1] - 3);
			// 右上上
			graphici.drawLine(squarePoints[i][0] + 3, squarePoints[i][1] - 3, squarePoints[i][0] + 3, squarePoints[i][1] - 3 - cellSize / 4);
		}
	}

	@Override
	protected final void paintComponent(final Graphics graphici)
	{
		super.paintComponent(graphici);
		((Graphics2D)graphici).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// 畫外框
		graphici.setColor(Color.white);
		// A white rectangle and a gray one a pixel inside it give the panel a two-tone edge.
		graphici.drawRect(3, 3, getWidth() - 6, getHeight() - 6);
		graphici.setColor(Color.gray);
		graphici.drawRect(4, 4, getWidth() - 8, getHeight() - 8);

		// 棋盤
		graphici.setFont(font);

		graphici.setColor(lineColor);

		// i is a column for the vertical lines and a row for the horizontal ones; at i = 9 neither
		// vertical branch runs, as i * 10 = 90 would be past the last square, while row 9 still
		// gets its horizontal line.
		for (int i = 0; i < 10; i++)
		{
			if (i == 0 || i == 8)
			{
				// 左右棋線一貫
				graphici.drawLine(squarePoints[i * 10][0], squarePoints[i * 10][1], squarePoints[i * 10 + 9][0], squarePoints[i * 10 + 9][1]);
			}
			else if (i > 0 && i < 8)
			{
				// 楚河漢界 4-5 間分開
				graphici.drawLine(squarePoints[i * 10][0], squarePoints[i * 10][1], squarePoints[i * 10 + 4][0], squarePoints[i * 10 + 4][1]);
				graphici.drawLine(squarePoints[i * 10 + 5][0], squarePoints[i * 10 + 5][1], squarePoints[i * 10 + 9][0], squarePoints[i * 10 + 9][1]);
			}

			// 橫線貫通
			graphici.drawLine(squarePoints[i][0], squarePoints[i][1], squarePoints[i + 80][0], squarePoints[i + 80][1]);
		}

		// 外框線
		graphici.drawRect(boardX - 4, boardY - 4, 8 * cellSize + 8, 9 * cellSize + 8);

		// 九宮格的斜線
		graphici.drawLine(squarePoints[30][0], squarePoints[30][1], squarePoints[52][0], squarePoints[52][1]);
		// Together with the line from 30 to 52 these cross the two palaces, columns 3 to 5 over
		// rows 0 to 2 and rows 7 to 9; for example 32 is column 3 row 2 and 50 is column 5 row 0.
		graphici.drawLine(squarePoints[32][0], squarePoints[32][1], squarePoints[50][0], squarePoints[50][1]);
		graphici.drawLine(squarePoints[39][0], squarePoints[39][1], squarePoints[57][0], squarePoints[57][1]);
		graphici.drawLine(squarePoints[37][0], squarePoints[37][1], squarePoints[59][0], squarePoints[59][1]);

		// Squares 15 and 65 are columns 1 and 6 on row 5; adding two thirds of a cell drops the
		// text into the river between rows 5 and 4.
		graphici.drawString("楚河", squarePoints[15][0], squarePoints[15][1] + cellSize * 2 / 3);
		graphici.drawString("漢界", squarePoints[65][0], squarePoints[65][1] + cellSize * 2 / 3);

		// 各點的角
		for (int i = 0; i < 5; i++)
		{
			// i * 20 + 3 and i * 20 + 6 walk columns 0, 2, 4, 6 and 8 at rows 3 and 6, the soldier
			// points.
			drawCornerMarks(graphici, i * 20 + 3);
			drawCornerMarks(graphici, i * 20 + 6);
		}

		// Columns 1 and 7 at rows 2 and 7, the cannon points.
		drawCornerMarks(graphici, 12);
		drawCornerMarks(graphici, 17);
		drawCornerMarks(graphici, 72);
		drawCornerMarks(graphici, 77);

		//兵種
		for (int i = 0; i < pieceSquares.length; i++)
		{
			// Pieces are drawn in number order, so a later piece paints over an earlier one on the
			// same square.
			if (pieceSquares[i] != -1 && pieceAlive[i])
			{
				drawPiece(graphici, i, piecePoints[pieceSquares[i]][0], piecePoints[pieceSquares[i]][1]);
			}
		}
		//動中的子
		if (selectedPiece != -1)
		{
			drawPiece(graphici, selectedPiece, selectedX, selectedY);
		}

		if (movingPiece != -1)
		{
			drawPiece(graphici, movingPiece, piecePoints[targetSquare][0], piecePoints[targetSquare][1]);
		}

		//訊息
		if (message != null)
		{
			graphici.setColor(Color.BLUE);
			// Starts at column 3 at the same height as the river labels.
			graphici.drawString(message, squarePoints[35][0], squarePoints[15][1] + cellSize * 2 / 3);
		}
	}

	// 畫棋子 (中央畫於 (x, y))
	private void drawPiece(final Graphics graphici, final int i, final int x, final int y)
	{
		//加陰影
		graphici.setColor(shadowColor);
		// The shadow is the size of the face but one pixel further right and down, so it shows
		// only along that edge.
		graphici.fillOval(x - cellSize / 2 + 3, y - cellSize / 2 + 3, cellSize - 4, cellSize - 4);

		//畫內底色
		if (i < 16)
		{
			graphici.setColor(redFillColor);
		}

		else
		{
			graphici.setColor(blackFillColor);
		}

		graphici.fillOval(x - cellSize / 2 + 2, y - cellSize / 2 + 2, cellSize - 4, cellSize - 4);

		//畫內圈
		if (i < 16)
		{
			graphici.setColor(redBorderColor);
		}

		else
		{
			graphici.setColor(blackBorderColor);
		}

		// The inner ring is inset 5 pixels from the cell edge, 3 more than the face.
		graphici.drawOval(x - cellSize / 2 + 5, y - cellSize / 2 + 5, cellSize - 10, cellSize - 10);

		//畫字
		FontMetrics fontMetrics = graphici.getFontMetrics();
		((Graphics2D)graphici).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		// Text is drawn with antialiasing off and the next line turns it back on for later shapes;
		// the width / 2 offset centres it across, and a quarter of the font height below y sets
		// the baseline near the middle.
		graphici.drawString(pieceNames[i], x - fontMetrics.stringWidth(pieceNames[i]) / 2, y + fontMetrics.getHeight() / 4);
		((Graphics2D)graphici).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}

	// 回傳對應位置的點 (index), 無則傳回 -1
	final byte squareAt(final int x, final int y) {
		// Each square's hit box has side cellSize - 4 and is centred on its piecePoints entry, so
		// it follows the current side; centres are cellSize apart, so boxes never overlap. With
		// cellSize 51 the radius is 47 / 2 = 23 and a hit spans 23 pixels left or up to 24 right
		// or down.
		int diameter = cellSize - 4;
		int radius = diameter / 2;

		for (byte i = 0; i < 90; i++)
		{
			if (x >= piecePoints[i][0] - radius && x <= piecePoints[i][0] - radius + diameter && y >= piecePoints[i][1] - radius && y <= piecePoints[i][1] - radius + diameter)
			{
				return i;
			}
		}

		return -1;
	}

	// 設定觀點 (0 是紅方在下, 1 相反)
	public final void setSide(final byte i)
	{
		side = i;

		for (int ii = 0; ii < 90; ii++)
		{
			if (i == 0)
			{
				piecePoints[ii][0] = squarePoints[ii][0];
				piecePoints[ii][1] = squarePoints[ii][1];
			}
			else
			{
				// Half-turn rotation: with side 1, piecePoints[40], the red general's start, takes
				// the screen point of square 49 at top centre.
				piecePoints[ii][0] = squarePoints[89 - ii][0];
				piecePoints[ii][1] = squarePoints[89 - ii][1];
			}
		}

		repaint();
	}

	// 設定大小
	@Override
	public final void setSize(int width, int height) {
		super.setSize(width, height);

		// Ten columns of width and eleven rows of height leave a margin round the 8 by 9 cell
		// grid; the smaller fit wins, plus one. For 500 by 600: min(50, 54) = 50, cellSize 51,
		// boardX = (500 - 408) / 2 = 46, boardY = (600 - 459) / 2 = 70.
		cellSize = width / 10 < height / 11 ? width / 10 : height / 11;

		cellSize += 1;

		boardX = (width - 8 * cellSize) / 2;
		boardY = (height - 9 * cellSize) / 2;

		// Font size rises from 15 to 19 in steps of ten pixels of cellSize; 51 gives 19.
		if (cellSize < 20)
		{
			font = new Font("ScansSerif", Font.PLAIN, 15);
		}
		else if (cellSize < 30)
		{
			font = new Font("ScansSerif", Font.PLAIN, 16);
		}
		else if (cellSize < 40)
		{
			font = new Font("ScansSerif", Font.PLAIN, 17);
		}
		else if (cellSize < 50)
		{
			font = new Font("ScansSerif", Font.PLAIN, 18);
		}
		else
		{
			font = new Font("ScansSerif", Font.PLAIN, 19);
		}

		for (int i = 0; i < squarePoints.length; i++)
		{
			squarePoints[i][0] = boardX + cellSize * (i / 10);
			// 9 - i % 10 puts row 0 at the bottom of the screen.
			squarePoints[i][1] = boardY + cellSize * (9 - i % 10);
		}

		// piecePoints are derived from squarePoints, so they must be rebuilt after every resize.
		setSide(side);	// 刷新 piecePoints
	}
}
