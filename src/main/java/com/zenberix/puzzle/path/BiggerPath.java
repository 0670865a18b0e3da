/*
 * Extends the Android Path so that, while recording is on, each moveTo, lineTo, arcTo, offset and
 * size or rect setter is also written to a text log of comma-separated entries and sampled into a
 * list of points. createFromList replays such a log, shifted, through the same methods. addPath
 * merges pieces into a compound path that keeps its member pieces. For a compound path,
 * getOuterPath and getInnerPaths lazily place the members on a grid, walk the boundary cell by
 * cell while tracking which side of each piece faces out, and join the matching slices of each
 * piece's log into new paths. The side slices are bounded by indices that lineTo stores when the
 * pen reaches a corner of the square piece.
 */
package com.zenberix.puzzle.path;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenberix.aeexp.opengl.StaticCompoundShape;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.util.MathUtils;

public class BiggerPath extends Path {
	/**
	 * Member pieces of a compound path, flattened one level: adding a compound source adds its
	 * members, not the source itself.
	 */
	private List<BiggerPath> pathList = new ArrayList<BiggerPath>();
	private StaticCompoundShape shape;
	/**
	 * Log entries of the form "name,arg,arg..."; the topInit, rightInit, bottomInit and leftInit
	 * fields are indices into this list.
	 */
	private List<String> instructions = new ArrayList<String>();
	private boolean recording;
	/**
	 * Bounds of the piece; for a compound path the grid size is its width and height divided by
	 * the first member's square size.
	 */
	private RectF pieceRect;
	private float squarePieceWidth;
	private float squarePieceHeight;
	/**
	 * Sum of all offset() shifts, truncated to int by the compound assignment in offset(): 3 + 1.7
	 * gives 4, not 4.7.
	 */
	private int xOffset;
	private int yOffset;
	private PathMeasure pathMeasure;
	private BiggerPath outerPath;
	private List<BiggerPath> innerPaths;
	/**
	 * Log sizes captured in lineTo when a corner is reached, so each one is the index where the
	 * next side's entries begin.
	 */
	private int rightInit;
	private int bottomInit;
	private int leftInit;
	private int topInit;
	private boolean compoundPath;
	/**
	 * Pen position, updated only while recording; it seeds the points list with the start point of
	 * the first segment.
	 */
	private PointF currentPoint = new PointF(0, 0);

	/**
	 * Pairs a piece with the side of it that lies on the boundary being walked; the constants
	 * number the sides clockwise from the top.
	 */
	private class FrontierPath {
		static final int PATH_TOP = 0;
		static final int PATH_RIGHT = 1;
		static final int PATH_BOTTOM = 2;
		static final int PATH_LEFT = 3;
		public BiggerPath path;
		public int frontier;

		public FrontierPath(BiggerPath path, int frontier) {
			this.path = path;
			this.frontier = frontier;
		}
		
		@Override
		public boolean equals(Object f) {
			// The piece is compared by identity, together with the side; the walks use this to
			// spot the return to their first step and to find steps already taken.
			return (((FrontierPath) f).path == path && ((FrontierPath) f).frontier == frontier);
		}
	}
	/**
	 * Polyline that follows the recorded outline: the pen start, each lineTo end and about ten
	 * samples per arc.
	 */
	private List<PointF> points = new ArrayList<PointF>();

	public BiggerPath() {
		super();
	}

	/**
	 * Copies the geometry through Path(Path), plus the logs, sizes and corner indices; recording,
	 * cached measure, shape, outer and inner paths are not copied and start empty or off. addAll
	 * copies references, so the PointF objects and the RectF are shared with the source.
	 */
	public BiggerPath(BiggerPath path) {
		super(path);
		this.xOffset = path.getxOffset();
		this.yOffset = path.getyOffset();
		this.setSquarePieceWidth(path.getSquarePieceWidth());
		this.setSquarePieceHeight(path.getSquarePieceHeight());
		this.setPieceRect(path.getPieceRect());
		this.getInstructions().addAll(path.getInstructions());
		this.getPoints().addAll(path.getPoints());
		this.rightInit = path.rightInit;
		this.bottomInit = path.bottomInit;
		this.leftInit = path.leftInit;
		this.topInit = path.topInit;
		if (path.isCompoundPath()) {
			this.compoundPath = true;
			this.pathList.addAll(path.getPaths());
		}
	}

	public boolean isCompoundPath() {
		return compoundPath;
	}

	/**
	 * Overloads Path.addPath for this type; the geometry is merged by the parent and the path
	 * becomes compound even when it had no members before.
	 */
	public void addPath(BiggerPath src) {
		super.addPath(src);
		compoundPath = true;
		if (src.isCompoundPath()) {
			pathList.addAll(src.getPaths());
		} else {
			pathList.add(src);
		}
	}

	private void createOuterPath() {
		if (isCompoundPath()) {

			// Grid of members, indexed [column][row]; a 300 by 200 rect with 100 by 100 squares
			// gives 3 columns and 2 rows.
			BiggerPath[][] board = new BiggerPath[(int) (getPieceRect().width() / getPaths()
					.get(0).getSquarePieceWidth())][(int) (getPieceRect().height() / getPaths()
					.get(0).getSquarePieceHeight())]; // mapa de partes

			for (BiggerPath path : getPaths()) {
				// Member position relative to this path: xOffset 0, member left 200 and compound
				// left 0 give x = 200, so column 200 / 100 = 2.
				float x = path.xOffset + path.getPieceRect().left
						- getPieceRect().left; // corregimos el offset
				float y = path.yOffset + path.getPieceRect().top
						- getPieceRect().top;
				board[(int) (x / path.getSquarePieceWidth())][(int) (y / path
						.getSquarePieceHeight())] = path;
			}

			// buscamos la parte (path) que este mas arriba a la derecha
			int x = board.length - 1;
			// Starts in the last column and moves down to its first occupied cell, the highest
			// piece on the right edge; its right side is surely on the boundary.
			int y = 0;
			int frontier = FrontierPath.PATH_RIGHT;
			List<FrontierPath> frontierStack = new ArrayList<FrontierPath>();
			// Clockwise walk (y grows downward): a right side runs down, a bottom side left, a
			// left side up and a top side right. At each step the diagonal cell ahead is tried
			// first, then the straight one, else the walk turns to the next side of the same cell.
			// Two pieces in cells 0 and 1 of one row give 1-right, 1-bottom, 0-bottom, 0-left,
			// 0-top, 1-top, and then 1-right again ends the loop.
			while (true) {
				if (board[x][y] == null) {
					y++;
					continue;
				}

				FrontierPath f = new FrontierPath(board[x][y], frontier);
				// The walk ends only when it reaches its first (piece, side) pair again; that pair
				// is not added twice.
				if (!frontierStack.isEmpty() && f.equals(frontierStack.get(0))) {
					break;
				}
				frontierStack.add(f);

				// una casilla vacia o fuera del tablero lanza una excepcion
				boolean diagonal, straight;

				switch (frontier) {
				case FrontierPath.PATH_RIGHT:
					diagonal = true;
					// isEmpty is called only to touch the cell: an empty cell throws
					// NullPointerException and a cell off the board throws
					// ArrayIndexOutOfBoundsException, and either counts as no neighbour.
					try {
						board[x + 1][y + 1].isEmpty();
					} catch (Exception e) {
						diagonal = false;
					}
					if (diagonal) {
						x++;
						y++;
						frontier = FrontierPath.PATH_TOP;
					} else {
						straight = true;
						try {
							board[x][y + 1].isEmpty();
						} catch (Exception e) {
							straight = false;
						}
						if (straight) {
							y++;
							frontier = FrontierPath.PATH_RIGHT;
						} else {
							frontier = FrontierPath.PATH_BOTTOM;
						}
					}
					break;
				case FrontierPath.PATH_BOTTOM:
					diagonal = true;
					try {
						board[x - 1][y + 1].isEmpty();
					} catch (Exception e) {
						diagonal = false;
					}
					if (diagonal) {
						x--;
						y++;
						frontier = FrontierPath.PATH_RIGHT;
					} else {
						frontier = FrontierPath.PATH_LEFT;
						straight = true;
						try {
							board[x - 1][y].isEmpty();
						} catch (Exception e) {
							straight = false;
						}
						if (straight) {
							x--;
							frontier = FrontierPath.PATH_BOTTOM;
						}
					}
					break;
				case FrontierPath.PATH_LEFT:
					diagonal = true;
					try {
						board[x - 1][y - 1].isEmpty();
					} catch (Exception e) {
						diagonal = false;
					}
					if (diagonal) {
						x--;
						y--;
						frontier = FrontierPath.PATH_BOTTOM;
					} else {
						straight = true;
						try {
							board[x][y - 1].isEmpty();
						} catch (Exception e) {
							straight = false;
						}
						if (straight) {
							y--;
							frontier = FrontierPath.PATH_LEFT;
						} else {
							frontier = FrontierPath.PATH_TOP;
						}
					}
					break;
				case FrontierPath.PATH_TOP:
					diagonal = true;
					try {
						board[x + 1][y - 1].isEmpty();
					} catch (Exception e) {
						diagonal = false;
					}
					if (diagonal) {
						x++;
						y--;
						frontier = FrontierPath.PATH_LEFT;
					} else {
						frontier = FrontierPath.PATH_RIGHT;
						straight = true;
						try {
							board[x + 1][y].isEmpty();
						} catch (Exception e) {
							straight = false;
						}
						if (straight) {
							x++;
							frontier = FrontierPath.PATH_TOP;
						}
					}
					break;
				}
			}

			outerPath = new BiggerPath();
			// The rect is set before recording starts, so it is not written into the new path's
			// log.
			outerPath.setPieceRect(getPieceRect());
			outerPath.setRecording(true);
			// Only the first slice keeps its moveTo; later slices drop theirs so the outline stays
			// one connected contour.
			boolean skip = false;
			for (FrontierPath path : frontierStack) {
				List<String> instructions = new ArrayList<String>();
				switch (path.frontier) {
				case FrontierPath.PATH_TOP:
					// A top side spans the entries from reaching the top-left corner through
					// reaching the top-right corner, and is shifted by the member's position
					// within this path.
					instructions.addAll(path.path.getInstructions().subList(
							path.path.topInit, path.path.rightInit));

					outerPath.createFromList(instructions, path.path.xOffset
							+ path.path.getPieceRect().left
							- outerPath.getPieceRect().left,
							path.path.yOffset + path.path.getPieceRect().top
									- outerPath.getPieceRect().top, skip);
					break;
				case FrontierPath.PATH_RIGHT:
					// The right slice starts at index 2, the entry read as the piece's moveTo, so
					// a walk that begins on a right side also gets its starting point.
					instructions.addAll(path.path.getInstructions().subList(2,
							path.path.bottomInit));

					outerPath.createFromList(instructions, path.path.xOffset
							+ path.path.getPieceRect().left
							- outerPath.getPieceRect().left,
							path.path.yOffset + path.path.getPieceRect().top
									- outerPath.getPieceRect().top, skip);
					break;
				case FrontierPath.PATH_BOTTOM:
					instructions.addAll(path.path.getInstructions().subList(
							path.path.bottomInit, path.path.leftInit));

					outerPath.createFromList(instructions, path.path.xOffset
							+ path.path.getPieceRect().left
							- outerPath.getPieceRect().left,
							path.path.yOffset + path.path.getPieceRect().top
									- outerPath.getPieceRect().top, skip);
					break;
				case FrontierPath.PATH_LEFT:
					instructions.addAll(path.path.getInstructions().subList(
							path.path.leftInit, path.path.topInit));

					outerPath.createFromList(instructions, path.path.xOffset
							+ path.path.getPieceRect().left
							- outerPath.getPieceRect().left,
							path.path.yOffset + path.path.getPieceRect().top
									- outerPath.getPieceRect().top, skip);
					break;
				}
				skip = true;
			}
			outerPath.setRecording(false);
		} else {
			// A single piece is its own outline, so the outer path is a copy of it.
			outerPath = new BiggerPath(this);
		}
	}

	private void createInnerPaths() {
		// Set before any early return, so a board narrower or shorter than three cells yields an
		// empty list, not null.
		innerPaths = new ArrayList<BiggerPath>();
		if (isCompoundPath()) {
			int xMax = (int) (getPieceRect().width() / getPaths()
					.get(0).getSquarePieceWidth());
			int yMax = (int) (getPieceRect().height() / getPaths()
					.get(0).getSquarePieceHeight());

			// en caso de que solo haya 2 o menos partes en una
			// direccion el circuito interior a encontrar no existiria
			if (xMax < 3 || yMax < 3)
				return;

			BiggerPath[][] board = new BiggerPath[xMax][yMax]; // mapa de partes

			for (BiggerPath path : getPaths()) {
				float x = path.xOffset + path.getPieceRect().left
						- getPieceRect().left; // corregimos el offset
				float y = path.yOffset + path.getPieceRect().top
						- getPieceRect().top;
				board[(int) (x / path.getSquarePieceWidth())][(int) (y / path
						.getSquarePieceHeight())] = path;
			}

			// partimos de la posicion (0,1) y buscamos candidatos
			// recorriendo cada columna
			boolean candidate = true; // estados - candidato:true,
										// analizar:false
			int x = 0;
			// Scans column by column over rows 1 to yMax-2; the scan stops when x reaches the last
			// column, so x + 1 never leaves the board.
			int y = 1;
			int xc = 0;
			int yc = 0;
			int frontier = FrontierPath.PATH_RIGHT;
			List<List<FrontierPath>> globalList = new ArrayList<List<FrontierPath>>();
			List<FrontierPath> frontierList = new ArrayList<FrontierPath>();
			// Two states share the loop: while candidate is true it scans for a start cell,
			// otherwise it walks one step of a hole's border with the same clockwise rules as the
			// outer walk.
			while (true) {
				if (candidate) {
					// A piece with an empty cell on its right may border a hole, but it may also
					// lie on the outer edge.
					if (board[x][y] != null && board[x + 1][y] == null) {
						float ofx = board[x][y].xOffset
								+ board[x][y].getPieceRect().left
								- getPieceRect().left;
						float ofy = board[x][y].yOffset
								+ board[x][y].getPieceRect().top
								- getPieceRect().top;
						// Index 2 of a member's log is read as its moveTo; the parsed point plus
						// the member's position gives its start in this path's coordinates.
						String moveTo = board[x][y].getInstructions().get(2);
						String[] tokens = moveTo.split(",");
						float firstPointX = Float.valueOf(tokens[1])
								+ ofx;
						float firstPointY = Float.valueOf(tokens[2])
								+ ofy;

						// A start within 3 units of the outer outline means the empty cell is
						// outside the shape, so the cell is skipped; this call builds the outer
						// path if it is not built yet.
						if (getOuterPath().distanceOverPath(firstPointX,
								firstPointY, 3) != -1) {
							// esta sobre el camino exterior, no es candidato;
							// avanzamos
							if ((++y) == yMax - 1) {
								// Wraps to row 1 of the next column; reaching the last column ends
								// the search.
								y = 1;
								x++;
								if (x == xMax - 1) {
									break;
								}
							}
							continue;
						} else {
							FrontierPath point = new FrontierPath(board[x][y],
									frontier);
							boolean found = false;
							// A pair already in a saved circuit means this hole was traced from an
							// earlier cell.
							for (List<FrontierPath> list : globalList) {
								for (FrontierPath port : list) {
									if (point.equals(port)) {
										found = true;
										break;
									}
								}
								if (found) {
									break;
								}
							}
							if (found) {
								// saltamos el candidato ya recorrido y
								// avanzamos a la siguiente posicion
								if ((++y) == yMax - 1) {
									y = 1;
									x++;
									if (x == xMax - 1) {
										break;
									}
								}
								continue;
							} else {
								// guardamos el candidato y recorremos su
								// frontera desde la posicion actual
								xc = x;
								// The start cell is kept so the scan can resume from it after the
								// walk.
								yc = y;
								candidate = false;
								continue;
							}
						}

					} else {
						// no hay candidato (vacio) o false positive
						if ((++y) == yMax - 1) {
							y = 1;
							x++;
							if (x == xMax - 1) {
								break;
							}
						}
						continue;
					}
				}

				// The frontier is not reset before a walk, so each walk starts with the side left
				// by the previous one; after a completed walk that side equals the walk's first
				// side.
				FrontierPath f = new FrontierPath(board[x][y], frontier);
				if (!frontierList.isEmpty() && f.equals(frontierList.get(0))) {
					// al volver al inicio guardamos el circuito y seguimos
					// buscando candidatos
					candidate = true;
					// Returns to the start cell; on the next pass it is found in the saved circuit
					// and the scan moves on.
					x = xc;
					y = yc;
					// A copy is saved because frontierList is cleared and reused for the next
					// walk.
					globalList.add(new ArrayList<FrontierPath>(frontierList));
					frontierList.clear();
					continue;
				}
				frontierList.add(f);

				// una casilla vacia o fuera del tablero lanza una excepcion
				boolean diagonal, straight;

				switch (frontier) {
				case FrontierPath.PATH_RIGHT:
					diagonal = true;
					try {
						board[x + 1][y + 1].isEmpty();
					} catch (Exception e) {
						diagonal = false;
					}
					if (diagonal) {
						x++;
						y++;
						frontier = FrontierPath.PATH_TOP;
					} else {
						straight = true;
						try {
							board[x][y + 1].isEmpty();
						} catch (Exception e) {
							straight = false;
						}
						if (straight) {
							y++;
							frontier = FrontierPath.PATH_RIGHT;
						} else {
							frontier = FrontierPath.PATH_BOTTOM;
						}
					}
					break;
				case FrontierPath.PATH_BOTTOM:
					diagonal = true;
					try {
						board[x - 1][y + 1].isEmpty();
					} catch (Exception e) {
						diagonal = false;
					}
					if (diagonal) {
						x--;
						y++;
						frontier = FrontierPath.PATH_RIGHT;
					} else {
						frontier = FrontierPath.PATH_LEFT;
						straight = true;
						try {
							board[x - 1][y].isEmpty();
						} catch (Exception e) {
							straight = false;
						}
						if (straight) {
							x--;
							frontier = FrontierPath.PATH_BOTTOM;
						}
					}
					break;
				case FrontierPath.PATH_LEFT:
					diagonal = true;
					try {
						board[x - 1][y - 1].isEmpty();
					} catch (Exception e) {
						diagonal = false;
					}
					if (diagonal) {
						x--;
						y--;
						frontier = FrontierPath.PATH_BOTTOM;
					} else {
						straight = true;
						try {
							board[x][y - 1].isEmpty();
						} catch (Exception e) {
							straight = false;
						}
						if (straight) {
							y--;
							frontier = FrontierPath.PATH_LEFT;
						} else {
							frontier = FrontierPath.PATH_TOP;
						}
					}
					break;
				case FrontierPath.PATH_TOP:
					diagonal = true;
					try {
						board[x + 1][y - 1].isEmpty();
					} catch (Exception e) {
						diagonal = false;
					}
					if (diagonal) {
						x++;
						y--;
						frontier = FrontierPath.PATH_LEFT;
					} else {
						frontier = FrontierPath.PATH_RIGHT;
						straight = true;
						try {
							board[x + 1][y].isEmpty();
						} catch (Exception e) {
							straight = false;
						}
						if (straight) {
							x++;
							frontier = FrontierPath.PATH_TOP;
						}
					}
					break;
				}
			}

			// Each saved circuit becomes one path, stitched from side slices exactly as the outer
			// path is.
			if (!globalList.isEmpty()) {
				for (List<FrontierPath> path_list : globalList) {
					BiggerPath path = new BiggerPath();
					path.setPieceRect(getPieceRect());
					path.setRecording(true);
					boolean skip = false;
					for (FrontierPath path_element : path_list) {
						List<String> instructions = new ArrayList<String>();
						switch (path_element.frontier) {
						case FrontierPath.PATH_TOP:
							instructions.addAll(path_element.path
									.getInstructions().subList(
											path_element.path.topInit,
											path_element.path.rightInit));

							path.createFromList(instructions,
									path_element.path.xOffset
											+ path_element.path.getPieceRect().left
											- path.getPieceRect().left,
									path_element.path.yOffset
											+ path_element.path.getPieceRect().top
											- path.getPieceRect().top, skip);
							break;
						case FrontierPath.PATH_RIGHT:
							instructions.addAll(path_element.path
									.getInstructions().subList(2,
											path_element.path.bottomInit));

							path.createFromList(instructions,
									path_element.path.xOffset
											+ path_element.path.getPieceRect().left
											- path.getPieceRect().left,
									path_element.path.yOffset
											+ path_element.path.getPieceRect().top
											- path.getPieceRect().top, skip);
							break;
						case FrontierPath.PATH_BOTTOM:
							instructions.addAll(path_element.path
									.getInstructions().subList(
											path_element.path.bottomInit,
											path_element.path.leftInit));

							path.createFromList(instructions,
									path_element.path.xOffset
											+ path_element.path.getPieceRect().left
											- path.getPieceRect().left,
									path_element.path.yOffset
											+ path_element.path.getPieceRect().top
											- path.getPieceRect().top, skip);
							break;
						case FrontierPath.PATH_LEFT:
							instructions.addAll(path_element.path
									.getInstructions().subList(
											path_element.path.leftInit,
											path_element.path.topInit));

							path.createFromList(instructions,
									path_element.path.xOffset
											+ path_element.path.getPieceRect().left
											- path.getPieceRect().left,
									path_element.path.yOffset
											+ path_element.path.getPieceRect().top
											- path.getPieceRect().top, skip);
							break;
						}
						skip = true;
					}
					path.setRecording(false);

					innerPaths.add(path);
				}
			}
		}
	}

	public float distanceOverPath(float x, float y) {
		return distanceOverPath(x, y, 1);
	}

	public float distanceOverPath(float x, float y, float diff) {
		// Steps along the path by the straight distance to the target: a move of s along the path
		// moves the position by at most s, so no step can pass over the target itself. With the
		// target 10 units straight ahead and diff 3, the first step goes from 0 to 10 and returns
		// 10. Returns -1 when the walk passes the path's length without coming within diff.
		float distance = 0;
		PathMeasure pathMeasure = getPathMeasure();
		float[] pos = new float[] { 0, 0 };
		float plen = pathMeasure.getLength();
		do {
			pathMeasure.getPosTan(distance, pos, null);
			float len = MathUtils.distance(pos[0], pos[1], x, y);
			if (len < diff) {
				return distance;
			}
			distance += len;
		} while (distance <= plen);
		return (float) -1;
	}

	/* metodos get y set */
	public PathMeasure getPathMeasure() {
		// Built on the first call with forceClosed false, measuring the path as it is then; later
		// calls reuse it.
		if (pathMeasure == null) {
			pathMeasure = new PathMeasure(this, false);
		}
		return pathMeasure;
	}

	public BiggerPath getOuterPath() {
		// Built on first use and kept, so later changes to the members are not reflected.
		if (outerPath == null) {
			createOuterPath();
		}
		return outerPath;
	}

	public List<BiggerPath> getInnerPaths() {
		if (innerPaths == null) {
			createInnerPaths();
		}
		return innerPaths;
	}

	public List<BiggerPath> getPaths() {
		// A non-compound path returns a new one-item list on each call, so adding to it leaves
		// this path unchanged.
		if (isCompoundPath()) {
			return pathList;
		} else {
			List<BiggerPath> list = new ArrayList<BiggerPath>();
			list.add(this);
			return list;
		}
	}

	/* override methods */
	@Override
	public void moveTo(float x, float y) {
		super.moveTo(x, y);
		// Only the log and the pen position change here; the points list starts at the first
		// lineTo or arcTo.
		if (isRecording()) {
			getInstructions().add("moveTo," + String.valueOf(x) + ","
					+ String.valueOf(y));
			currentPoint.set(x, y);
		}
	}

	@Override
	public void lineTo(float x, float y) {
		super.lineTo(x, y);
		if (isRecording()) {
			getInstructions().add("lineTo," + String.valueOf(x) + ","
					+ String.valueOf(y));
			// The pen start is added once, before the first recorded point.
			if (points.isEmpty()) {
				points.add(new PointF(currentPoint.x, currentPoint.y));
			}
			points.add(new PointF(x, y));
			currentPoint.set(x, y);
			/* Record where each side of the square piece starts */
			if (x == 0 && y == 0) {
				// Corners are compared with exact float equality in the piece's own coordinates:
				// with squares of 100, lineTo(100, 0) with a 7-entry log sets rightInit to 7.
				topInit = getInstructions().size();
			}
			if (x == getSquarePieceWidth() && y == 0) {
				rightInit = getInstructions().size();
			}
			if (x == getSquarePieceWidth() && y == getSquarePieceHeight()) {
				bottomInit = getInstructions().size();
			}
			if (x == 0 && y == getSquarePieceHeight()) {
				leftInit = getInstructions().size();
			}
		}
	}

	@Override
	public void arcTo(RectF oval, float startAngle, float sweepAngle) {
		super.arcTo(oval, startAngle, sweepAngle);
		if (isRecording()) {
			getInstructions().add(
					"arcTo," + String.valueOf(oval.left) + ","
							+ String.valueOf(oval.top) + ","
							+ String.valueOf(oval.right) + ","
							+ String.valueOf(oval.bottom) + ","
							+ String.valueOf(startAngle) + ","
							+ String.valueOf(sweepAngle));
			if (points.isEmpty()) {
				points.add(new PointF(currentPoint.x, currentPoint.y));
			}

			// Samples the arc at one ninth of the sweep: start 0 and sweep 90 add angles 0, 10 up
			// to 80, then one end point. The comparison uses Math.abs, so negative sweeps work
			// too.
			float inteval = sweepAngle / 9;
			float angle = startAngle;
			float finalAngle = startAngle + sweepAngle;
			// With a sweep of 0 the loop does not run, and only the end point is added.
			while (Math.abs(angle - finalAngle) > 0.1f) {
				PointF p = new PointF(oval.width() / 2
						* (float) Math.cos(Math.toRadians(angle))
						+ oval.width() / 2, oval.height() / 2
						* (float) Math.sin(Math.toRadians(angle))
						+ oval.height() / 2);
				p.offset(oval.left, oval.top);
				points.add(p);
				angle += inteval;
			}
			/*
			 * Take care with weird numbers like 0.0000021, we add final point
			 * anyway
			 */
			PointF p = new PointF(oval.width() / 2
					* (float) Math.cos(Math.toRadians(angle)) + oval.width() / 2,
					oval.height() / 2 * (float) Math.sin(Math.toRadians(angle))
							+ oval.height() / 2);
			// The end point uses the angle at which the loop stopped, within 0.1 degrees of the
			// end, and it becomes the new pen position.
			p.offset(oval.left, oval.top);
			points.add(p);
			currentPoint.set(p.x, p.y);
		}
	}

	@Override
	public void offset(float dx, float dy) {
		super.offset(dx, dy);
		// While recording, the points are moved in place, along with the pen position.
		if (isRecording()) {
			getInstructions().add(
					"offset," + String.valueOf(dx) + "," + String.valueOf(dy));
			currentPoint.offset(dx, dy);
			for (PointF point : points) {
				point.offset(dx, dy);
			}
		}
		// The offset totals change whether or not recording is on.
		xOffset += dx;
		yOffset += dy;
	}

	public List<String> getInstructions() {
		return instructions;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public boolean isRecording() {
		return recording;
	}

	public StaticCompoundShape getShape() {
		// Built once from the rect size and the points list, then reused.
		if (shape == null) {
			shape = new StaticCompoundShape(0, 0, getPieceRect().width(),
					getPieceRect().height(), getPoints());
		}
		return shape;
	}

	public List<PointF> getPoints() {
		return points;
	}

	public void createFromList(List<String> loadedInstructions, float xOffset,
			float yOffset, boolean skipMoveTo) {
		// The first token selects the action, and unknown names are ignored; Float.valueOf throws
		// NumberFormatException on a malformed number. Each call goes through the overridden
		// methods, so while recording the replayed steps are logged again with the shift included.
		for (String instruction : loadedInstructions) {
			String[] tokens = instruction.split(",");
			if (tokens[0].equals("moveTo")) {
				// Moves are skipped when joining slices, so the pen carries on from the previous
				// slice's end.
				if (!skipMoveTo) {
					moveTo(Float.valueOf(tokens[1]) + xOffset,
							Float.valueOf(tokens[2]) + yOffset);
				}
				continue;
			}
			if (tokens[0].equals("lineTo")) {
				lineTo(Float.valueOf(tokens[1]) + xOffset,
						Float.valueOf(tokens[2]) + yOffset);
			}
			if (tokens[0].equals("offset")) {
				offset(Float.valueOf(tokens[1]) + xOffset,
						Float.valueOf(tokens[2]) + yOffset);
			}
			if (tokens[0].equals("arcTo")) {
				arcTo(new RectF(Float.valueOf(tokens[1]) + xOffset,
						Float.valueOf(tokens[2]) + yOffset,
						Float.valueOf(tokens[3]) + xOffset,
						Float.valueOf(tokens[4]) + yOffset),
						Float.valueOf(tokens[5]), Float.valueOf(tokens[6]));
			}
			// Size and rect entries are applied as stored, without the shift.
			if (tokens[0].equals("squarePieceWidth")) {
				setSquarePieceWidth(Float.valueOf(tokens[1]));
			}
			if (tokens[0].equals("squarePieceHeight")) {
				setSquarePieceHeight(Float.valueOf(tokens[1]));
			}
			if (tokens[0].equals("pieceRect")) {
				setPieceRect(new RectF(Float.valueOf(tokens[1]), Float
						.valueOf(tokens[2]), Float.valueOf(tokens[3]), Float
						.valueOf(tokens[4])));
			}
		}
	}

	public void createFromList(List<String> loadedInstructions) {
		createFromList(loadedInstructions, 0, 0, false);
	}

	public int getxOffset() {
		return xOffset;
	}

	public int getyOffset() {
		return yOffset;
	}

	public void setSquarePieceWidth(float squarePieceWidth) {
		this.squarePieceWidth = squarePieceWidth;
		if (isRecording()) {
			getInstructions().add(
					"squarePieceWidth," + String.valueOf(this.squarePieceWidth));
		}
	}

	public float getSquarePieceWidth() {
		return squarePieceWidth;
	}

	public void setSquarePieceHeight(float squarePieceHeight) {
		this.squarePieceHeight = squarePieceHeight;
		if (isRecording()) {
			getInstructions().add(
					"squarePieceHeight,"
							+ String.valueOf(this.squarePieceHeight));
		}
	}

	public float getSquarePieceHeight() {
		return squarePieceHeight;
	}

	public void setPieceRect(RectF pieceRect) {
		this.pieceRect = pieceRect;
		if (isRecording()) {
			getInstructions()
					.add("pieceRect," + String.valueOf(this.pieceRect.left)
							+ "," + String.valueOf(this.pieceRect.top) + ","
							+ String.valueOf(this.pieceRect.right) + ","
							+ String.valueOf(this.pieceRect.bottom));
		}
	}

	public RectF getPieceRect() {
		return pieceRect;
	}
}
