/*
 * Runs an A* search over a boolean grid of solid cells and returns the route as a Path of float
 * points. createMap sizes the grid, setMap marks walls, and findPath expands outward from the
 * start cell, keeping one Node per reached cell in nodeMap while nodes holds the open set and
 * closedNodes the expanded ones. calculateCost gives each node its costs, addNode creates nodes or
 * re-parents them, and the route is rebuilt by following parent coordinates back from the target.
 * findPath returns false until createMap has run; path points are grid coordinates divided by
 * gridRatio, and keepOnlyTurns and keepAwayFroomWalls adjust a found path in place.
 */
package com.belratix.dolphin.drive;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class PathFinder
{
	/**
	 * When true, findPath also expands the four diagonal cells, each only if both orthogonal cells
	 * it passes between are open, so a route never cuts a wall corner; a diagonal step costs 14
	 * against 10 for a straight one.
	 */
	public boolean enableDiagonals = false;
	
	public static class PathPoint
	{
		public PathPoint()
		{
			x = 0.f;
			y = 0.f;
		}
		
		public float x;
		public float y;
	};
	
	public static class Path
	{
		public Path()
		{
			points = new LinkedList<PathPoint>();
		}
		
		public void clear() { points.clear(); }
		/**
		 * Inserts at the front, so points come out in reverse order of adding; findPath adds from
		 * the target back to the start, which leaves the start first.
		 */
		public void add(float x, float y) { PathPoint temp = new PathPoint(); temp.x = x; temp.y = y; points.add(0, temp); }
		/**
		 * An out-of-range index yields a fresh (0,0) point that is not in the list, so changes to
		 * it are lost.
		 */
		public PathPoint get(long index) 
		{ 
			PathPoint rtn; 

			try
			{
				rtn = points.get((int)index);
			}
			catch (IndexOutOfBoundsException e)
			{
				rtn = new PathPoint();
			}
			
			return rtn; 
		}
		/**
		 * An out-of-range index is ignored without any signal to the caller.
		 */
		public void set(long index, float x, float y) 
		{ 
			try
			{
				PathPoint p = points.get((int)index);
				p.x = x;
				p.y = y;
			}
			catch (IndexOutOfBoundsException e)
			{
			}
		}
		
		/**
		 * Drops each point whose step to its successor equals the step from its predecessor, keeping
		 * only points where direction changes; e.g. (0,0),(1,0),(2,0),(2,1) loses (1,0). Comparisons
		 * use the steps of the original sequence, since last advances even when a point is
		 * removed.
		 */
		public void keepOnlyTurns()
		{
			ListIterator<PathPoint> it = points.listIterator();
			
			if (it.hasNext())
			{
				PathPoint last = it.next();
				if (it.hasNext())
				{
					PathPoint last_normal = new PathPoint();
					PathPoint p = it.next();
					last_normal.x = p.x - last.x;
					last_normal.y = p.y - last.y;
					last = p;
					
					while (it.hasNext())
					{
						PathPoint p1 = it.next();
						PathPoint normal = new PathPoint();
						normal.x = p1.x - last.x;
						normal.y = p1.y - last.y;
						
						boolean ridofit = normal.x == last_normal.x && normal.y == last_normal.y;
						
						last = p1;
						last_normal = normal;
						if (ridofit)
						{
							// The cursor sits after p1; two previous() calls step back over p1 and
							// then the middle point, remove() drops that middle point, and next()
							// steps over p1 again so the loop continues after it.
							it.previous();
							it.previous();
							it.remove();
							it.next();
						}
					}		
				}
			}
		}
		
		public List<PathPoint> points;
	};
	
	/**
	 * Search state for one grid cell: G is the accumulated step cost from the start, H the
	 * heuristic toward the target, and F their sum, which orders the open set; the parent is
	 * stored as coordinates and resolved through nodeMap.
	 */
	public static class Node
	{		
		public int x, y;
		public int parentX, parentY;
		public long F, G, H;
		public boolean open;
		
		public void reset() { x = -1; y = -1; parentX = -1; parentY = -1; F = 0; G = 0; H = 0; }
		
		/**
		 * Lets addNode try a different parent on a copy without disturbing the node already
		 * stored.
		 */
		public Node clone()
		{
			Node rtn = Node.make();
			rtn.x = x;
			rtn.y = y;
			rtn.open = open;
			rtn.parentX = parentX;
			rtn.parentY = parentY;
			rtn.F = F;
			rtn.G = G;
			rtn.H = H;
			return rtn;
		}
		
		public static Node make() { return new Node(); }
		private Node() {}
	}
	
	public static int[][] NEIGHBORS = 
		{
			{-1, 0},
			{0, -1},
			{1, 0},
			{0, 1}
		};
	
	/**
	 * Row-major grid indexed as x + width*y; true marks a solid cell.
	 */
	protected boolean[] map = null;
	protected int width = 0;
	protected int height = 0;
	
	/**
	 * Uses the same indexing as map; a null entry means the cell has not been reached in the
	 * current search.
	 */
	protected Node[] nodeMap = null;
	protected List<Node> nodes = new LinkedList<Node>();
	protected List<Node> closedNodes = new LinkedList<Node>();
	
	/**
	 * Output divisor: path points are grid coordinates divided by it; setGridRatio ignores values
	 * at or below zero, so the division is always by a positive number.
	 */
	protected float gridRatio = 1.f;
	protected int targetX, targetY;
	protected int startX, startY;
	
	public void setGridRatio(float ratio) { if (ratio > 0.f) gridRatio = ratio; }
	public float gridRatio() { return gridRatio; }
	
	/**
	 * True if the cell or any of its four neighbours is solid, with out-of-range cells counting as
	 * solid; false when there is no grid.
	 */
	public boolean anySurrounding(int x, int y) { return map != null && (getMap(x, y) || getMap(x+1, y) || getMap(x-1, y) | getMap(x, y+1) || getMap(x, y-1)); }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	
	public void freeMap() { map = null; nodeMap = null; width = 0; height = 0; }
	/**
	 * Discards any previous grid and allocates a w by h one with every cell open; nodeMap entries
	 * start null.
	 */
	public void createMap(int w, int h)
	{		
		freeMap();
		
		width = w;
		height = h;
		
		map = new boolean[width*height];
		nodeMap = new Node[width*height];
		
		int i, j;
		for (i = 0; i < width; ++i)
		{
			for (j = 0; j < height; ++j)
			{
				setMap(i, j, false);
			}
		}
	}
	
	public void setMap(int x, int y, boolean isSolid)
	{
		if (map != null && x >= 0 && y >= 0 && x < width && y < height)
		{
			int index = x+(width*y);
			map[index] = isSolid;
		}
	}
	
	/**
	 * Cells outside the grid, or any cell when there is no grid, report solid; this keeps the
	 * search and the wall checks inside the bounds.
	 */
	public boolean getMap(int x, int y)
	{
		boolean solid = true;
		if (map != null && x >= 0 && y >= 0 && x < width && y < height)
		{
			int index = x+(width*y);
			solid = map[index];
		}
		return solid;
	}
	
	/**
	 * Costs only the node whose parent already sits in nodeMap. Example: node (3,4) with target
	 * (0,0), a straight step from a parent with G 10 gives G 20, H (9+16)*2 = 50, F 70.
	 */
	private void calculateCost(Node node)
	{
		if (node != null && node.parentX >= 0 && node.parentY >= 0 && nodeMap != null)
		{
			int index = node.parentX + (node.parentY*width);
			if (index < width*height)
			{
				Node parent = nodeMap[index];
				
				if (parent != null)
				{
					node.G = 14;
					// Exactly one coordinate differs from the parent's, so the step is straight.
					if ((node.parentX != node.x && node.parentY == node.y) || (node.parentX == node.x && node.parentY != node.y))
						node.G = 10;
					
					node.G += parent.G;
					
					// H is twice the squared distance, so it grows quadratically and outweighs G
					// far from the target.
					node.H = ((node.x - targetX) * (node.x - targetX)) + ((node.y - targetY) * (node.y - targetY));
					node.H *= 2;
					
					node.F = node.G + node.H;
				}
			}
		}
	}
	
	/**
	 * A new cell gets a node added to the open list and stored in nodeMap; for a cell that already
	 * has one, a copy re-parented to the given parent replaces it in nodeMap only if that lowers
	 * G. Returns the node stored before the call, or the newly made one.
	 */
	private Node addNode(int x, int y, Node parent)
	{
		Node check = null;
		if (map != null)
		{
			// Callers pass only cells that getMap reports open, which excludes out-of-range
			// coordinates, so this index stays inside the arrays.
			int index = x+(width*y);
			if (index < width*height)
			{
				check = nodeMap[index];
				
				if (check != null)
				{
					if (parent != null)
					{
						Node temp = check.clone();
						temp.parentX = parent.x;
						temp.parentY = parent.y;
						calculateCost(temp);
						
						if (temp.G < check.G)
							nodeMap[index] = temp;
					}
				}
				else
				{
					Node temp = Node.make();
					nodes.add(temp);
					
					temp.x = x;
					temp.y = y;
					temp.open = true; // innecesario, todos en mapa estan abiertos; sirve para depurar
			
					if (parent != null)
					{
						temp.parentX = parent.x;
						temp.parentY = parent.y;
						calculateCost(temp);
					}
					
					nodeMap[index] = temp;
					check = temp;
				}
			}
		}
		
		return check;
	}
	
	/**
	 * Runs a fresh search allowing up to width*height passes.
	 */
	public boolean findPath(float x1, float y1, float x2, float y2, Path path)
	{
		return findPath(x1, y1, x2, y2, path, width*height, true);
	}
	
	/**
	 * Outcomes: no grid gives false; identical float endpoints give true with an empty path; a
	 * solid start or end cell gives false; both endpoints in one cell give a two-point path;
	 * otherwise the A* loop runs.
	 */
	private boolean findPath(float x1, float y1, float x2, float y2, Path path, int passes, boolean reset)
	{	
		boolean found;
		path.clear();
		
		if (map != null && nodeMap != null)
		{
			if (x1 == x2 && y1 == y2)
			{
				found = true;
			}
			else if (getMap((int)x1, (int)y1) || getMap((int)x2, (int)y2))
			{
				found = false;
			}
			else if ((int)x1 == (int)x2 && (int)y1 == (int)y2)
			{
				path.add(x2 / gridRatio, y2 / gridRatio);
				path.add(x1 / gridRatio, y1 / gridRatio);
				found = true;
			}
			else
			{
				// Stores the target cell and clears every node from a previous search.
				if (reset)
				{
					targetX = (int)x2;
					targetY = (int)y2;
					nodes.clear();
					closedNodes.clear();
					
					int i, count = width*height;
					
					for (i = 0; i < count; ++i)
					{
						nodeMap[i] = null;
					}
				}
		
				int x = (int)x1;
				int y = (int)y1;
		
				Node parent = addNode(x, y, null);
		
				long quitIterator = 0;
				do
				{
					// Moves the current node from the open set to the closed list and writes it
					// into nodeMap, so its neighbours resolve their parent to this node in
					// calculateCost.
					closedNodes.add(0, parent);
					nodes.remove(parent);
					nodeMap[parent.x + (parent.y * width)] = parent;
			
					if (enableDiagonals)
					{
						if (getMap(x - 1, y - 1) == false &&
							getMap(x, y - 1) == false &&
							getMap(x - 1, y) == false)
							addNode(x - 1, y - 1, parent);
				
						if (getMap(x - 1, y + 1) == false &&
							getMap(x, y + 1) == false &&
							getMap(x - 1, y) == false)
							addNode(x - 1, y + 1, parent);
				
						if (getMap(x + 1, y - 1) == false &&
							getMap(x, y - 1) == false &&
							getMap(x + 1, y) == false)
							addNode(x + 1, y - 1, parent);
				
						if (getMap(x + 1, y + 1) == false &&
							getMap(x, y + 1) == false &&
							getMap(x + 1, y) == false)
							addNode(x + 1, y + 1, parent);
					}
				
					// The four orthogonal neighbours are always tried; solid or out-of-range ones
					// are skipped.
					if (getMap(x, y - 1) == false)
						addNode(x, y - 1, parent);
			
					if (getMap(x, y + 1) == false)
						addNode(x, y + 1, parent);
			
					if (getMap(x - 1, y) == false)
						addNode(x - 1, y, parent);
			
					if (getMap(x + 1, y) == false)
						addNode(x + 1, y, parent);
			
					// Picks the open node with the lowest F; because the comparison is strict,
					// ties keep the earliest one in the list. An empty open set means no route
					// exists.
					Node lowest = null;
			
					for (Node node : nodes)
					{
						if (lowest == null || node.F < lowest.F)
						{
							lowest = node;
						}
					}
			
					if (lowest == null)
					{
						// Failure
						return false;
					}
			
					parent = lowest;
			
					x = parent.x;
					y = parent.y;
					
					// Target reached: walks parent coordinates back to the start cell, prepending
					// each point.
					if (x == targetX && y == targetY)
					{
						Node current = parent;
						do
						{
							// The first point is the exact float target; the rest are integer cell
							// coordinates; the float start is added after the loop ends.
							if (parent == current)
								path.add(x2 / gridRatio, y2 / gridRatio);
							else
								path.add(x / gridRatio, y / gridRatio);
					
							x = current.parentX;
							y = current.parentY;
							current = nodeMap[width*y+x];
						} while (x != (int)x1 || y != (int)y1);
				
						path.add(x1 / gridRatio, y1 / gridRatio);
				
						return true; // Success
					}
					// Do another pass if needed
				} while (++quitIterator <= passes);
		
				// Pass limit reached without finding the target
				return false;
			}
		}
		else
			found = false;

		return found;
	}
	
	/**
	 * For every point but the first, moves it one cell (1/gridRatio) away from an adjacent wall
	 * when the cell on the opposite side and its four neighbours are all open. Example: point in
	 * cell (5,5) with wall at (6,5); if (4,5), (3,5), (5,5), (4,4) and (4,6) are open, x drops by
	 * 1/gridRatio.
	 */
	public void keepAwayFroomWalls(Path path)
	{
		if (map != null && path != null && path.points != null && path.points.size() != 0)
		{
			int i, size = path.points.size();
			PathPoint point = null;
			
			for (i = 1; i < size; ++i)
			{
				point = path.points.get(i);
				
				if (point != null)
				{
					// Converts back from path units to the grid cell the point falls in.
					int x = (int)(point.x * gridRatio);
					int y = (int)(point.y * gridRatio);
					if (getMap(x + 1, y) && !anySurrounding(x - 1, y)) { point.x -= 1.f/gridRatio; }
					if (getMap(x - 1, y) && !anySurrounding(x + 1, y)) { point.x += 1.f/gridRatio; }
					if (getMap(x, y + 1) && !anySurrounding(x, y - 1)) { point.y -= 1.f/gridRatio; }
					if (getMap(x, y - 1) && !anySurrounding(x, y + 1)) { point.y += 1.f/gridRatio; }
				}
			}
		}
	}
}
