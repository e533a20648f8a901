package com.philips.simplyshare.util;

import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;

public class GeometryUtil {
    private static final String TAG = "GeometryUtil";

	/**
	 * Pixels each end is pulled in along y, toward the other point, before stepping in the
	 * two-point overload.
	 */
	private static final int OFFSET_PATH = 6;

	/**
	 * Returns true when segment p1-p2 meets segment p3-p4, counting touching ends and collinear
	 * overlap. First it rejects pairs whose bounding boxes are disjoint, then it checks that each
	 * segment's ends lie on opposite sides of the other's line, or on it.
	 */
	public static boolean isCrossing(Point p1, Point p2, Point p3, Point p4) {
		if (Math.max(p1.x, p2.x) >= Math.min(p3.x, p4.x)
				&& Math.max(p1.y, p2.y) >= Math.min(p3.y, p4.y)
				&& Math.max(p3.x, p4.x) >= Math.min(p1.x, p2.x)
				&& Math.max(p3.y, p4.y) >= Math.min(p1.y, p2.y)) {
			// A product of zero means an end lies on the other segment's line. That case counts as
			// crossing, hence >= rather than >.
			if (mult(p3, p2, p1) * mult(p2, p4, p1) >= 0
					&& mult(p1, p4, p3) * mult(p4, p2, p3) >= 0) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Cross product of (a-c) and (b-c): positive, negative or zero by which side of line c-a point
	 * b lies on. It is computed in int and widened to double, so very large coordinates can
	 * overflow before widening.
	 */
	private static double mult(Point a, Point b, Point c) {
		return (a.x - c.x) * (b.y - c.y) - (b.x - c.x) * (a.y - c.y);
	}

	/**
	 * Builds a path of small circles stepping from p toward p0.
	 *
	 * @param times number of steps between p and p0
	 * @return the path, or null if a point is missing or times is not positive
	 */
	public static Path calculatePathBy2Point(Point p, Point p0, int times) {
        if(p == null || p0 == null ||times <=0){
            return null;
        }
		int x,y,x0,y0;
        x = p.x;
        y = p.y;
        x0 = p0.x;
        y0 = p0.y;
		// Moves both ends y toward each other by OFFSET_PATH, so with y=100 and y0=200 the steps
		// run from 106 to 194. When the gap is under 12 the ends pass each other and the stepping
		// direction below flips.
		if (y < y0) {
				y += OFFSET_PATH;
				y0 -= OFFSET_PATH;
		}else{
				y -= OFFSET_PATH;
				y0 += OFFSET_PATH;
		}
        // These distances are taken after the offset, so they describe the shortened segment.
        int _offset = Math.abs(x - x0);		// offset, distance between p and p0
        int _offset1 = Math.abs(y - y0);	// offset, distance between p and p0
        int x1 = x;		// begin of calculate point
        int y1 = y;

        // Integer division truncates: an x distance of 100 in 3 steps gives 33 per step, ending at
        // 99 short of p0's 100. With a distance smaller than times the step is 0 and every circle
        // sits at the start.
        int _px = _offset / times;
        int _py = _offset1 / times;

        Path _path = new Path();
        _path.moveTo(x, y);	// begin of path
        // Both circles here are drawn at x1,y1, the start point. The moveTo calls only set the
        // current point; addCircle adds its own closed contour.
        _path.addCircle(x1,y1, 5.0f, Path.Direction.CCW);

        _path.moveTo(x0,y0); // end of path
        _path.addCircle(x1, y1, 5.0f, Path.Direction.CCW);
        // Draws times circles, the last one at or short of p0 because of the truncated step.
        for(int i =0; i<times; i++) {

            if ((x > x0) && (y > y0)) {
                x1 = x1 - _px;	// move to p0, p is down and is right side of p0
                y1 = y1 - _py;
            } else if ((x < x0) && (y < y0)) {
                x1 = x1 + _px;	// move to p0 , p is upper and is left side of p0
                y1 = y1 + _py;
            } else if ((x > x0) && (y < y0)) {
                x1 = x1 - _px;	//move to p0 , p is upper and is right side of p0
                y1 = y1 + _py;
            } else if ((x < x0) && (y > y0)) {
                x1 = x1 + _px;	//move to p0 , p is down and is left side of p0
                y1 = y1 - _py;
            }else if((x == x0) && (y>y0)){
                y1 = y1 - _py;

            }else if((x == x0) && (y<y0)){
                y1 = y1 + _py;
            }
            _path.moveTo(x1,y1);	//move to new calculate point
            _path.addCircle(x1, y1, 5.0f, Path.Direction.CCW);
        }

		// close() only affects the last contour; each circle is already closed.
		_path.close();	// close the path
		return _path;
	}
    /**
     * Builds a path of small circles stepping from p toward p0, without the vertical offset.
     *
     * @param times number of steps between p and p0
     * @return the path, or null if a point is missing or times is not positive
     */
    public static Path calculatePathBy2Point_BAK(Point p, Point p0, int times) {
        if(p == null || p0 == null ||times <=0){
            return null;
        }
        int x,y,x0,y0;
        x = p.x;
        y = p.y;
        x0 = p0.x;
        y0 = p0.y;
        int _offset = Math.abs(x - x0);		// offset, distance between p and p0
        int _offset1 = Math.abs(y - y0);	// offset, distance between p and p0
        int x1 = x;		// begin of calculate point
        int y1 = y;

        int _px = _offset / times;
        int _py = _offset1 / times;

        Path _path = new Path();
        _path.moveTo(p.x, p.y);	// begin of path
        _path.addCircle(x1,y1, 5.0f, Path.Direction.CCW);

        _path.moveTo(p0.x,p0.y); // end of path
        _path.addCircle(x1, y1, 5.0f, Path.Direction.CCW);
        for(int i =0; i<times; i++) {

            if ((p.x > p0.x) && (p.y > p0.y)) {
                x1 = x1 - _px;	// move to p0, p is down and is right side of p0
                y1 = y1 - _py;
            } else if ((p.x < p0.x) && (p.y < p0.y)) {
                x1 = x1 + _px;	// move to p0 , p is upper and is left side of p0
                y1 = y1 + _py;
            } else if ((p.x > p0.x) && (p.y < p0.y)) {
                x1 = x1 - _px;	//move to p0 , p is upper and is right side of p0
                y1 = y1 + _py;
            } else if ((p.x < p0.x) && (p.y > p0.y)) {
                x1 = x1 + _px;	//move to p0 , p is down and is left side of p0
                y1 = y1 - _py;
            }else if((p.x == p0.x) && (p.y > p0.y)){
                y1 = y1 - _py;

            }else if((p.x == p0.x) && (p.y < p0.y)){
                y1 = y1 + _py;
            }
            _path.moveTo(x1,y1);	//move to new calculate point
            _path.addCircle(x1, y1, 5.0f, Path.Direction.CCW);
        }

        _path.close();	// close the path
        return _path;
    }

    /**
     * Builds one path of small circles stepping from p toward each point of p0.
     *
     * @param times number of steps between p and each end point
     * @return the path, or null if an argument is missing, empty or times is not positive
     */
    public static Path calculatePathBy2Point(Point p, ArrayList<Point> p0, int times) {
        // An empty list returns null rather than an empty path.
        if(p == null || p0 == null ||times <=0||p0.size ()==0){
            return null;
        }
        // One Path holds the circles toward every point in p0, in list order.
        Path _path = new Path();
        for(Point _p0:p0){
            int x,y,x0,y0;
            x = p.x;
            y = p.y;
            x0 = _p0.x;
            y0 = _p0.y;
            int _offset = Math.abs(x - x0);		// offset, distance between p and p0
            int _offset1 = Math.abs(y - y0);	// offset, distance between p and p0
            int x1 = x;		// begin of calculate point
            int y1 = y;

            // Steps are computed per end point, so each branch of circles has times steps of its
            // own size.
            int _px = _offset / times;
            int _py = _offset1 / times;


            _path.moveTo(p.x, p.y);	// begin of path
            _path.addCircle(x1,y1, 5.0f, Path.Direction.CCW);

            _path.moveTo(_p0.x,_p0.y); // end of path
            _path.addCircle(x1, y1, 5.0f, Path.Direction.CCW);
            for(int i =0; i<times; i++) {

                if ((p.x > _p0.x) && (p.y > _p0.y)) {
                    x1 = x1 - _px;	// move to p0, p is down and is right side of p0
                    y1 = y1 - _py;
                } else if ((p.x < _p0.x) && (p.y < _p0.y)) {
                    x1 = x1 + _px;	// move to p0 , p is upper and is left side of p0
                    y1 = y1 + _py;
                } else if ((p.x > _p0.x) && (p.y < _p0.y)) {
                    x1 = x1 - _px;	//move to p0 , p is upper and is right side of p0
                    y1 = y1 + _py;
                } else if ((p.x < _p0.x) && (p.y > _p0.y)) {
                    x1 = x1 + _px;	//move to p0 , p is down and is left side of p0
                    y1 = y1 - _py;
                }else if((p.x == _p0.x) && (p.y > _p0.y)){
                    y1 = y1 - _py;

                }else if((p.x == _p0.x) && (p.y < _p0.y)){
                    y1 = y1 + _py;
                }else if((p.y == _p0.y) && (p.x > _p0.x)){
                    x1 = x1 - _px;
                }else if((p.y == _p0.y) && (p.x < _p0.x)){
                    x1 = x1 + _px;
                }
                _path.moveTo(x1,y1);	//move to new calculate point
                _path.addCircle(x1, y1, 5.0f, Path.Direction.CCW);
            }



        }
        _path.close();	// close the path
        return _path;
    }
}
