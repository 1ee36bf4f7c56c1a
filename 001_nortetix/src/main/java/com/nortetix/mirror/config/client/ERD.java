/*
 * Draws tables and their one-to-many joins as a Swing component, lays the tables out, and lets the
 * user drag them with the mouse. Callers register tables and joins by name through addJoin and
 * addUnconnectedTable, which reuse existing Key and TOG objects when the names match. Keys are
 * added to their table's key list only when arrangeTogs runs, which happens on the first paint
 * after construction or clear. arrangeTogs gives every table a location, width and group, and the
 * drawing and physics code need those locations. After that, arrangeTogsUsingForceDirectAlgorithm
 * or the timer started by animate can move tables by simulated forces, and the order of the togs
 * list decides both paint order and which table a click hits.
 */
package com.nortetix.mirror.config.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;

/*
 Entity-Relationship Diagrams using Table-Oriented Graphics

 TOGs use a simplified style of ER diagrams. In this style of ERD,
 * all relationships are one-to-many
 * relationships are drawn on the diagram as lines connecting from one
   entity (table) to another, with a fork on the many side.
 * keys are listed on the entities
*/
public class ERD extends JComponent
{

    /**
     * Length in pixels of the horizontal stub each join line has at a table edge; it also sets the
     * size of the fork on the many side.
     */
    public static final int JUT = 12;
    /**
     * Every join added through addJoin, in insertion order; ends are shared by identity, so two
     * joins naming the same table and key hold the same Key object.
     */
    private List<Join> joins = new ArrayList<Join>();
    /**
     * Tables in paint order: later entries are drawn on top and are tested first for a mouse hit,
     * so sorting this list with TOG.compareTo changes both.
     */
    private ArrayList<TOG> togs = new ArrayList<TOG>();
    /**
     * The table being dragged, or null; painting draws it and its joins last, and the force step
     * leaves its position alone.
     */
    private TOG draggedTog;


    /**
     * False until arrangeTogs has run; paintComponent lays out lazily while it is false, and clear
     * sets it back so the next paint rearranges.
     */
    boolean didLayout = false;
    /**
     * Swing timer driving animate; non-null only while an animation runs.
     */
    private javax.swing.Timer timer;
    private boolean animated;
    /**
     * Set by setConstantAnimation and reset to false by clear.
     */
    private boolean constantAnimation;

    /**
     * Starts at 640 by 480 and installs one handler for both button and motion events, so the drag
     * offset recorded on press is still there during the drag.
     */
    public ERD()
    {
        setPreferredSize(new Dimension(640, 480));

        MouseAdapter mouseHandler = new MouseAdapter()
        {
            // Offset of the click from the dragged table's top-left corner, kept so the table does
            // not jump to the cursor.
            Point dragOffset;

            @Override
            public void mousePressed(final MouseEvent e)
            {
                // Walks from the end of togs because later tables are painted on top, so the
                // topmost visible table under the cursor wins.
                for (int i = togs.size() - 1; i >= 0; i--)
                {
                    TOG eachTog = togs.get(i);
                    dragOffset = eachTog.dragOffsetFor(e.getPoint());
                    if (dragOffset != null)
                    {
                        draggedTog = eachTog;
                        // The current time is larger than every other table's lastSelected (an
                        // earlier press time, or 0 after layout), so the sort below moves this
                        // table to the end of togs, where it is painted on top.
                        draggedTog.lastSelected = System.currentTimeMillis();

                        Collections.sort(togs);
                        return;
                    }
                }
                draggedTog = null;
            }

            @Override
            public void mouseDragged(final MouseEvent e)
            {
                if (draggedTog != null)
                {
                    // Keeps the grab point under the cursor; negative coordinates are not clamped
                    // here.
                    draggedTog.location = new Point(e.getX()-dragOffset.x, e.getY() - dragOffset.y);
                    repaint();
                    // Grows the component when a table is dragged past its edge so an enclosing
                    // scroll pane can reach it.
                    recalculatePreferredSize();
                }
            }

            @Override
            public void mouseReleased(final MouseEvent e)
            {
                draggedTog = null;
                repaint();
            }
        };

        addMouseMotionListener(mouseHandler);
        addMouseListener(mouseHandler);
    }

    /**
     * Preferred size is at least 640 by 480 and otherwise the furthest right and bottom table edge
     * plus a 10 pixel margin; a table at x 700 with width 120 makes the width 830. Every table
     * needs a location, and revalidate runs only when the size really changes.
     */
    private void recalculatePreferredSize()
    {
        int w = 640;
        int h = 480;
        for (TOG eachTog : togs)
        {
            w = Math.max(w, eachTog.location.x + eachTog.getWidth() + 10);
            h = Math.max(h, eachTog.location.y + eachTog.getHeight() + 10);
        }

        Dimension newPreferredSize = new Dimension(w, h);
        if (!newPreferredSize.equals(getPreferredSize()))
        {
            setPreferredSize(newPreferredSize);
            revalidate();
        }
    }

    /**
     * Resolves both ends to Key objects by name before storing the join; naming the same table and
     * key for both ends yields one Key object on both sides, which the force step then skips.
     */
    public void addJoin(String oneTable, String oneKey, String manyTable, String manyKey)
    {
        joins.add(new Join(keyInTogWithName(oneTable, oneKey), keyInTogWithName(manyTable, manyKey)));

    }

    /**
     * Creates the table if no table of that name exists; such a table has no keys, so layout
     * treats it as an orphan in group -1.
     */
    public void addUnconnectedTable(final String table)
    {
        togWithName(table);
    }

    /**
     * An existing key matches when its table name and its key name are equal to table and keyName.
     * Otherwise a new key is made on the table found or created by exact name.
     */
    private Key keyInTogWithName(final String table, final String keyName)
    {
        // Only keys already used by some join are found here; a new Key is not put in its table's
        // key list until arrangeTogs calls ensureKeyExists.
        for (Join eachJoin : joins)
        {
            Key candidate = eachJoin.one;
            if (candidate.tog.name.equals(table) && candidate.name.equals(keyName))
            {
                return candidate;
            }
            candidate = eachJoin.many;
            if (candidate.tog.name.equals(table) && candidate.name.equals(keyName))
            {
                return candidate;
            }
        }
        return new Key(togWithName(table), keyName);
    }

    /**
     * Searches the tables list first and then the join endpoints by exact, case-sensitive name;
     * only when neither has it is a new table created and appended to togs.
     */
    @NotNull
    private TOG togWithName(final String tableName)
    {
        for (TOG eachTog : togs)
        {
            if (eachTog.name.equals(tableName))
            {
                return eachTog;
            }
        }

        for (Join eachJoin : joins)
        {
            if (eachJoin.one.tog.name.equals(tableName))
            {
                return eachJoin.one.tog;
            }
            if (eachJoin.many.tog.name.equals(tableName))
            {
                return eachJoin.many.tog;
            }
        }
        TOG result = new TOG(tableName);
        togs.add(result);
        return result;
    }

    @Override
    protected void paintComponent(final Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        // The first paint triggers layout; arrangeTogs measures text with this component's font
        // and sets didLayout so later paints skip it.
        if (!didLayout)
        {
            arrangeTogs();
        }

        super.paintComponent(g2);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Fills the whole area white before drawing, so earlier positions of moved tables are
        // painted over.
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, getWidth(), getHeight());

        // Joins are drawn before tables so lines sit under the table images; joins touching the
        // dragged table are held back until the other tables are drawn.
        for (Join eachJoin : joins)
        {
            if (eachJoin.many.tog != draggedTog && eachJoin.one.tog != draggedTog)
            {
                eachJoin.paint(g2);
            }
        }

        for (TOG eachTog : togs)
        {
            if (eachTog != draggedTog)
            {
                eachTog.paint(g2);
            }
        }

        // Drawing the dragged table's joins and then the table itself last keeps them above
        // everything else while it moves.
        if (draggedTog != null)
        {
            for (Join eachJoin : joins)
            {
                if (eachJoin.one.tog == draggedTog || eachJoin.many.tog == draggedTog)
                {
                    eachJoin.paint(g2);
                }
            }
            draggedTog.paint(g2);
        }


    }

    /**
     * Works in fixed steps: register join keys on their tables, reset and measure tables, sort
     * keys, assign connected groups, sort tables, then place them in columns. Earlier positions
     * and press order are discarded, so positions from dragging are replaced whenever this runs
     * again.
     */
    public void arrangeTogs()
    {
        for (Join eachJoin : joins)
        {
            // ensureKeyExists compares by identity, so a Key shared by several joins is added to
            // its table once.
            eachJoin.one.tog.ensureKeyExists(eachJoin.one);
            eachJoin.many.tog.ensureKeyExists(eachJoin.many);

            if (!togs.contains(eachJoin.one.tog)) togs.add(eachJoin.one.tog);
            if (!togs.contains(eachJoin.many.tog)) togs.add(eachJoin.many.tog);
        }

        FontMetrics fontMetrics = getFontMetrics(getFont());

        for (TOG eachTog : togs)
        {
            // Clearing lastSelected removes the press stacking order, so the sort below depends
            // only on group, weight and name.
            eachTog.lastSelected = 0;
            eachTog.group = -1;
            eachTog.width = eachTog.preferredWidth(fontMetrics);
            // Locations are cleared so the placement loop can tell placed tables (non-null) from
            // unplaced ones.
            eachTog.location = null;

            // This order decides each key's row and so its y position, which join lines and table
            // heights read.
            eachTog.keys.sort(new Comparator<Key>() {
                @Override
                public int compare(final Key o1, final Key o2) {
                    // pk b4 fk
                    boolean primary1 = o1.isPrimaryKey();
                    boolean primary2 = o2.isPrimaryKey();
                    if (primary1 != primary2) return primary1 ? -1 : 1;

                    // a to z
                    return o1.name.compareTo(o2.name);
                }
            });
        }



        // Each table with keys and no group yet starts a new group id, and setGroup spreads that
        // id over its connected tables; keyless tables stay at -1. Example: joins A-B, B-C and a
        // separate D-E give A, B, C group 0 and D, E group 1.
        int groupId = 0;
        for (TOG eachTog : togs)
        {
            if (eachTog.group == -1)
            {
                if (eachTog.keys.isEmpty())
                {
                    eachTog.group = -1;
                }
                else
                {
                    eachTog.setGroup(groupId++, joins);
                }
            }
        }

        // With every lastSelected at 0, this puts group -1 orphans first, then each group in id
        // order, and within a group tables with more or heavier joins first.
        Collections.sort(togs);

        // Identity set of tables already placed, shared with the recursion so each table gets one
        // position.
        Set<TOG> displayed = new HashSet<TOG>(togs.size());
        for (TOG eachTog : togs)
        {
            if (!displayed.add(eachTog))
            {
                continue;
            }

            // The current table is already in displayed but still has a null location, so the null
            // check keeps it out of the measurement.
            int maxY = 0;
            for (TOG eachDisplayed : displayed)
            {
                if (eachDisplayed.location != null)
                {
                    maxY = Math.max(maxY, eachDisplayed.location.y + eachDisplayed.getHeight());
                }
            }

            // Each new root table goes at x 20, 20 pixels below the lowest placed table, and its
            // connected tables fill columns 50 pixels to its right.
            int groupY = maxY + 20;
            eachTog.location = new Point(20, groupY);
            layoutChildrenRecursively(eachTog, displayed, eachTog.location.x + eachTog.getWidth() + 50, groupY);
        }

        recalculatePreferredSize();

        repaint();

        didLayout = true;
    }


    /**
     * Places the unplaced neighbours of eachTog top to bottom in one column at x, from yParam with
     * 20 pixels between them, then recurses for each in a column 50 pixels right of the widest.
     * Each child's recursion starts where the previous one ended. Example: yParam 20 and two
     * children 45 high go at y 20 and 85, and 150 is returned.
     */
    private int layoutChildrenRecursively(final TOG eachTog, Set<TOG> displayed, int x, int yParam)
    {
        int y = yParam;
        List<TOG> toLayout = new LinkedList<TOG>();

        int maxWidth = 0;
        for (Join eachJoin : eachTog.getJoins())
        {
            Key other = (eachJoin.one.tog == eachTog) ? eachJoin.many : eachJoin.one;
            // displayed.add returns false for tables already placed, which ends cycles and keeps a
            // table reached through two joins at its first position.
            if (!displayed.add(other.tog)) continue;
            toLayout.add(other.tog);
            other.tog.location = new Point(x, y);
            maxWidth = Math.max(maxWidth, other.tog.getWidth());
            y += other.tog.getHeight() + 20;
        }

        // A child with no unplaced neighbours returns the same y, so the next child's column
        // starts at that height.
        int childY = yParam;
        for (TOG eachChild : toLayout)
        {
            childY = layoutChildrenRecursively(eachChild, displayed, x + maxWidth + 50, childY);
        }
        return y;
    }


    /**
     * Runs up to 100 steps at once and stops early once total speed is below 0.8 and no table
     * moves faster than 1 pixel per step. Needs locations from arrangeTogs; it neither repaints
     * nor resizes the component.
     */
    public void arrangeTogsUsingForceDirectAlgorithm()
    {
        resetVelocities();
        for (int i = 0; i < 100; ++i)
        {
            applyForceDirectAlgorithm();
            if(sumVelocity() < 0.8 && maxVelocity() < 1) break;
        }
    }

    /**
     * Any running timer is stopped first so only one ticks; the new one runs a force step and a
     * repaint every 30 ms on the event thread until stopAnimate, and sets the animated property.
     */
    public void animate()
    {
        stopAnimate();
        resetVelocities();

        timer = new javax.swing.Timer(30, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                applyForceDirectAlgorithm();
                repaint();
            }
        });
        timer.setRepeats(true);
        setAnimated(true);
        timer.start();
    }

    /**
     * Velocities start null, so this must run before any force step.
     */
    private void resetVelocities()
    {
        for (TOG eachTog : togs)
        {
            eachTog.velocity = new Point2D.Double(0, 0);
        }
    }

    /**
     * Computes a velocity for each keyed table from the current positions, then moves tables in a
     * second pass, so all forces in one step see the same snapshot. Tables without keys get no
     * force and keep their velocity, which resetVelocities sets to zero.
     */
    private void applyForceDirectAlgorithm()
    {
        double dampening = .90; // apply dampening to quiet down instability
        double attractionFactor = 0.005; // the coefficient for hooks law attraction
        double horizontalBoostFactor = 2.0; // scale up Y attractions
        double normalRepulsionFactor = 1000.0; // the coefficient for columbs law repulsion
        double orphanRepulsionFactor = 1000.0; // the coefficient for columbs law repulsion in orphans

        for (TOG eachTog : togs)
        {
            // change in velocity keyed to each point
            Point2D.Double force = new Point2D.Double(0,0);

            // if there are no joins, it doesn't participate in the forces
            if (eachTog.keys.isEmpty()) continue;

            for (TOG otherTog : togs)
            {
                double repulsionFactor = normalRepulsionFactor;
                if (eachTog != otherTog)
                {
                    if (otherTog.keys.isEmpty())
                    {
                        repulsionFactor = orphanRepulsionFactor;
                    }

                    // columbs law - repel each node from all other nodes
                    if (repulsionFactor > 0.0)
                    {
                        // avoid the case where they all converge on the same point,
                        // where the repulsion forces all cancel each other out
                        if (eachTog.midPoint().equals(otherTog.midPoint()))
                        {
                            continue;
                        }

                        // Magnitude uses the gap between the two boxes, clamped to at least 20:
                        // with factor 1000 a gap of 0 or 20 gives 1000 / 400 = 2.5, and a gap of
                        // 100 gives 0.1.
                        double distance = Math.max(20, eachTog.closestDistanceTo(otherTog));
                        double distanceSq = distance * distance;

                        double repulsion = repulsionFactor / distanceSq;
                        // Direction comes from the midpoints; the force is subtracted below,
                        // pushing this table away from the other.
                        double dx = (otherTog.midPoint().x - eachTog.midPoint().x);
                        double dy = (otherTog.midPoint().y - eachTog.midPoint().y);
                        double theta = Math.atan2(dy, dx);
                        // The horizontal component is doubled, so tables push apart sideways more
                        // than vertically.
                        double repulsionX = repulsion * Math.cos(theta) * 2;
                        double repulsionY = repulsion * Math.sin(theta);

                        force.x -= repulsionX;
                        force.y -= repulsionY;
                    }
                }
            }

                for (Join eachJoin : joins)
                {
                    // Skips a join whose two ends are the same Key object; joins between two
                    // different keys of one table still count.
                    if (eachJoin.one != eachJoin.many)
                    {
                        // many into the one
                        int flipper = (eachJoin.many.tog == eachTog) ? -1 : (eachJoin.one.tog == eachTog) ? 1 : 0;

                        if (flipper != 0)
                        {
                            Join.JoinPoints joinPoints = eachJoin.getJoinPoints();
                            // The pull grows with the length of the drawn join line: a 200 pixel
                            // line gives 0.005 × 200 = 1.0 before the vertical part is doubled.
                            double distance = (joinPoints.manyPoint.distance(joinPoints.onePoint));

                            double attraction = attractionFactor * distance;
                            double dx = (joinPoints.manyPoint.getX() - joinPoints.onePoint.getX());
                            double dy = (joinPoints.manyPoint.getY() - joinPoints.onePoint.getY());
                            double theta = Math.atan2( flipper * dy, flipper * dx); // 'flip' this example

                            double attractionX = attraction * Math.cos(theta);
                            double attractionY = attraction * Math.sin(theta) * horizontalBoostFactor;

                            force.x += attractionX;
                            force.y += attractionY;
                        }
                    }
                }

            // mild negative force towards 0,0
            force.x -= 0.0025 * eachTog.location.x;
            // At x 400 this adds -1.0 to the horizontal force; tables near the origin barely feel
            // it.
            force.y -= 0.0025 * eachTog.location.y;

            eachTog.velocity.x += force.x;
            eachTog.velocity.y += force.y;

            // Each step keeps 90 percent of the velocity, then components smaller than 0.1 are
            // zeroed so slow drift ends and the stop test in arrangeTogsUsingForceDirectAlgorithm
            // can pass.
            eachTog.velocity.x *= dampening;
            eachTog.velocity.y *= dampening;

            if (Math.abs(eachTog.velocity.x) < 0.1) eachTog.velocity.x = 0;
            if (Math.abs(eachTog.velocity.y) < 0.1) eachTog.velocity.y = 0;
        }

        // actually reposition
        for (TOG eachTog : togs)
        {
            // The dragged table is not moved, so the mouse alone places it; its velocity is still
            // updated above.
            if (eachTog != draggedTog)
            {
                // The cast truncates toward zero, so components between -1 and 1 move nothing even
                // though they are nonzero.
                eachTog.location.x += (int)eachTog.velocity.x;
                eachTog.location.y += (int)eachTog.velocity.y;

                // Tables stay at least 20 pixels from the top and left edges; reaching an edge
                // stops motion along that axis.
                if (eachTog.location.x < 20)
                {
                    eachTog.location.x = 20;
                    eachTog.velocity.x = 0;
                }
                if (eachTog.location.y < 20)
                {
                    eachTog.location.y = 20;
                    eachTog.velocity.y = 0;
                }
            }
        }
    }

    /**
     * Sum of each table's speed as a vector length; used with maxVelocity as the stop test.
     */
    private double sumVelocity()
    {
        double sumVelocity = 0.0;
        for (TOG eachTog : togs)
        {
            sumVelocity += eachTog.velocity.distance(0.0, 0.0);
        }
        return sumVelocity;
    }
    
    private double maxVelocity()
    {
        double maxVelocity = 0.0;
        for (TOG eachTog : togs)
        {
            maxVelocity = Math.max(maxVelocity, eachTog.velocity.distance(0.0, 0.0));
        }
        return maxVelocity;
    }

    public void stopAnimate()
    {
        if (timer != null) {
            timer.stop();
            timer = null;
            setAnimated(false);
        }
    }

    /**
     * A named key on one table; joins, key lists and isPrimaryKey compare Key objects by identity.
     */
    class Key
    {
        TOG tog;
        String name;

        Key(final TOG tog, final String name)
        {
            this.tog = tog;
            this.name = name;
        }

        /**
         * 24 pixels below the table top for the title, then 16 per earlier key in the list: the
         * third key of a table at y 100 is at 156. Throws if the key is not yet in its table's
         * list, which arrangeTogs ensures.
         */
        public int getY()
        {
            int result = tog.location.y + 24;
            for (Key eachKey : tog.keys)
            {
                if (eachKey == this) return result;
                result += 16;
            }
            throw new IllegalStateException(this + " is not in " + tog);
        }

        @Override
        public String toString()
        {
            return tog.name + "." + name;
        }

        private Join getJoin(final TOG tog)
        {
            for (Join eachJoin : joins)
            {
                if (eachJoin.one == this || eachJoin.many == this)
                {
                    return eachJoin;
                }
            }
            return null;
        }

        /**
         * Primary means the one end of at least one join; a key used only on many ends is not.
         */
        public boolean isPrimaryKey()
        {
            for (Join eachJoin : joins)
            {
                if (eachJoin.one == this)
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A one-to-many link between two keys; it holds no reference to the component and reads table
     * positions through its keys.
     */
    static class Join
    {
        Key one;
        Key many;

        Join(final Key one, final Key many)
        {
            this.one = one;
            this.many = many;
        }

        /**
         * Draws the connecting line, then a JUT-long horizontal stub from each end point to its
         * table's edge, and on the many end two diagonals from the stub's middle to the edge, 6
         * pixels above and below, forming the fork.
         */
        public void paint(final Graphics2D g2)
        {
            g2.setColor(Color.BLACK);

            JoinPoints joinPoints = getJoinPoints();

            Point onePoint = joinPoints.getOnePoint();
            Point manyPoint = joinPoints.getManyPoint();
            Point leftSideOne = joinPoints.getLeftSideOne();
            Point leftSideMany = joinPoints.getLeftSideMany();


            g2.drawLine(onePoint.x, onePoint.y, manyPoint.x, manyPoint.y);

            // Compared by identity: invoke assigns the left-side object itself when it picks the
            // left edge, so 1 runs the stub right into the table and -1 runs it left into the
            // right edge.
            int oneJutDirection = (onePoint == leftSideOne) ? 1 : -1;
            g2.drawLine(onePoint.x, onePoint.y, onePoint.x + JUT * oneJutDirection, onePoint.y);

            int manyJutDirection = (manyPoint == leftSideMany) ? 1 : -1;
            g2.drawLine(manyPoint.x, manyPoint.y, manyPoint.x + JUT * manyJutDirection, manyPoint.y);
            g2.drawLine(manyPoint.x + (JUT / 2) * manyJutDirection, manyPoint.y, manyPoint.x + JUT * manyJutDirection, manyPoint.y - (JUT / 2));
            g2.drawLine(manyPoint.x + (JUT / 2) * manyJutDirection, manyPoint.y, manyPoint.x + JUT * manyJutDirection, manyPoint.y + (JUT / 2));
        }

        /**
         * Recomputed on each call from current table positions, so lines follow tables that move.
         */
        private JoinPoints getJoinPoints()
        {
            return new JoinPoints().invoke();
        }

        @Override
        public String toString()
        {
            return "One-to-many " + one + " to " + many;
        }

        public List<TOG> getTogs()
        {
            return Arrays.asList(one.tog, many.tog);
        }

        /**
         * End points sit JUT pixels outside a table's left or right edge, at the vertical middle
         * of the key's 16 pixel row.
         */
        private class JoinPoints
        {
            private Point onePoint;
            private Point manyPoint;
            private Point leftSideOne;
            private Point leftSideMany;

            public Point getOnePoint()
            {
                return onePoint;
            }

            public Point getManyPoint()
            {
                return manyPoint;
            }

            public Point getLeftSideOne()
            {
                return leftSideOne;
            }

            public Point getLeftSideMany()
            {
                return leftSideMany;
            }

            /**
             * If the one table's centre is left of the many table's left edge, its right side
             * joins the many table's left side; if its left edge is right of the many table's
             * centre, the reverse; when they overlap horizontally, both left sides. Example: one
             * at x 20, width 100, centre 70, many at x 200 gives a line from x 132 to x 188.
             */
            public JoinPoints invoke()
            {
                int oneY = one.getY() + 8;
                int manyY = many.getY() + 8;

                leftSideOne = new Point(one.tog.location.x - JUT, oneY);
                leftSideMany = new Point(many.tog.location.x - JUT, manyY);

                Point rightSideOne = new Point(one.tog.location.x + one.tog.getWidth() + JUT, oneY);
                Point rightSideMany = new Point(many.tog.location.x + many.tog.getWidth() + JUT, manyY);

                if (one.tog.location.x + (one.tog.getWidth() / 2) < many.tog.location.x)
                {
                    onePoint = rightSideOne;
                    manyPoint = leftSideMany;
                }
                else if (one.tog.location.x > many.tog.location.x + (many.tog.getWidth() / 2))
                {
                    onePoint = leftSideOne;
                    manyPoint = rightSideMany;
                }
                else
                {
                    onePoint = leftSideOne;
                    manyPoint = leftSideMany;
                }
                return this;
            }
        }
    }

    /**
     * A table box; location and velocity stay null until arrangeTogs and resetVelocities set them,
     * and most methods here need location.
     */
    class TOG implements Comparable<TOG>
    {
        String name;
        Point location;
        Point2D.Double velocity;
        /**
         * Time of the last mouse press on this table, or 0 after layout; compareTo sorts by it
         * first, so recently pressed tables sort last.
         */
        long lastSelected;
        private List<Key> keys = new ArrayList<Key>();
        private int width;
        /**
         * Rendered on first paint at the size of that moment and reused afterwards.
         */
        private BufferedImage backgroundImage;
        /**
         * Connected-group id from arrangeTogs; -1 for tables with no keys.
         */
        private int group;

        TOG(final String name)
        {
            this.name = name;
        }

        /**
         * Key does not override equals, so contains only finds the same Key object.
         */
        public void ensureKeyExists(final Key key)
        {
            if (!keys.contains(key))
            {
                keys.add(key);
            }
        }

        public int getWidth()
        {
            return width;
        }

        /**
         * Title band 24, 16 per key and a 5 pixel margin: 3 keys give 24 + 48 + 5 = 77, a keyless
         * table 24. The keyed path goes through getY, so it needs a location.
         */
        public int getHeight()
        {
            if (keys.isEmpty()) return 24;
            return keys.iterator().next().getY() + (keys.size() * 16) - location.y + 5;
        }

        @Override
        public String toString()
        {
            return "TOG{" +
                    "name='" + name + '\'' +
                    ", group=" + group +
                    ", location=" + location +
                    ", velocity=" + velocity +
                    '}';
        }

        public void paint(Graphics2D g2)
        {
            // Copies the cached image, so drawing a table costs one image copy per paint.
            BufferedImage backgroundImage = getBackground();
            g2.drawImage(backgroundImage, location.x, location.y, null);
        }

        /**
         * Draws into an ARGB image clipped to a rounded box, so corners stay transparent: a grey
         * body with a lighter 7 pixel top band (GradientPaint keeps its end colour past the
         * gradient), a darker 7 pixel bottom band, the border, a sunken white box behind the key
         * rows, then the name and key names.
         */
        private BufferedImage getBackground()
        {
            if (backgroundImage == null)
            {
                backgroundImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D imageGraphics = backgroundImage.createGraphics();
                imageGraphics.setFont(imageGraphics.getFont().deriveFont(11f));
                imageGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);


                RoundRectangle2D.Double roundedRect = new RoundRectangle2D.Double(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
                imageGraphics.setClip(roundedRect);
                imageGraphics.setPaint(new GradientPaint(0, 0, new Color(241, 241, 241), 0, 7, new Color(201, 201, 201)));
                imageGraphics.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
                imageGraphics.setPaint(new GradientPaint(0, getHeight(), new Color(119, 119, 119), 0, getHeight() - 7, new Color(201, 201, 201)));
                imageGraphics.fillRect(0, getHeight() - 7, getWidth() - 1, 7);
                imageGraphics.setColor(new Color(173, 173, 173));
                imageGraphics.setClip(null);
                imageGraphics.draw(roundedRect);

                if (!keys.isEmpty())
                {
                    imageGraphics.setColor(Color.WHITE);
                    Rectangle keysRect = new Rectangle(5, keys.iterator().next().getY() - location.y, getWidth() - 10, keys.size() * 16);
                    imageGraphics.fill(keysRect);
                    imageGraphics.draw3DRect(keysRect.x, keysRect.y, keysRect.width, keysRect.height, false);
                }
                imageGraphics.setColor(Color.BLACK);


                // Text is placed relative to the image, so key rows subtract location.y from getY;
                // each baseline sits lineHeight - 2 below its row's top.
                int lineHeight = imageGraphics.getFontMetrics().getHeight();
                int y = lineHeight + 2;
                int textX = 10;
                imageGraphics.drawString(name, textX, y);

                for (Key eachKey : keys)
                {
                    imageGraphics.drawString(eachKey.name, textX, eachKey.getY() + lineHeight - location.y - 2);
                }

                imageGraphics.dispose();
            }
            return backgroundImage;
        }

        /**
         * Strict bounds leave the edge pixels out; returns the click's offset inside the table, or
         * null on a miss.
         */
        public Point dragOffsetFor(final Point clickPoint)
        {
            if (clickPoint.y - location.y < getHeight() && clickPoint.y - location.y > 0
                    && clickPoint.x > location.x && clickPoint.x < location.x + getWidth())
            {
                return new Point(clickPoint.x - location.x, clickPoint.y - location.y);
            }
            return null;
        }

        /**
         * Orders by lastSelected, then group, then relationship weight, then name, so tables with
         * distinct names never compare equal.
         */
        @Override
        public int compareTo(final TOG o)
        {
            long diff = lastSelected - o.lastSelected;
            if (diff < 0) return -1;
            if (diff > 0) return 1;

            if (group != o.group)
            {
                return group - o.group;
            }

            int result = getRelationshipWeight() - o.getRelationshipWeight();
            if (result != 0) return result;

            // sort by name so dozens of disconnected primary keys in the same group are remotely deterministic
            return name.compareTo(o.name);
        }

        /**
         * Example: a table that is the one side of two joins weighs -20, one that is one side once
         * and many side once weighs -19, so the first sorts earlier.
         */
        private int getRelationshipWeight()
        {
            // tables on the one side of joins weigh -10 per join, on the many side -9,
            // so parent tables sort before their children
            int result = 0;
            for (Join eachJoin : joins)
            {
                if (eachJoin.one.tog == this)
                {
                    result -= 10;
                }
                else if (eachJoin.many.tog == this)
                {
                    result -= 9;
                }
            }
            return result;
        }

        /**
         * 20 pixels of padding around the widest of the name and key names: text starts at x 10,
         * leaving 10 on the right.
         */
        public int preferredWidth(final FontMetrics fontMetrics)
        {
            int result = fontMetrics.stringWidth(name) + 20;
            for (Key eachKey : keys)
            {
                result = Math.max(result, fontMetrics.stringWidth(eachKey.name) + 20);
            }
            return result;
        }

        /**
         * Integer centre of the box; used for repulsion direction and for the equal-position
         * check.
         */
        public Point midPoint()
        {
            return new Point(location.x + getWidth() / 2, location.y + getHeight() / 2);
        }

        /**
         * Flood fill across joins: the group is set before recursing, so tables already holding
         * this id end the recursion and cycles terminate. Recursion depth grows with the length of
         * a connected chain.
         */
        public void setGroup(final int group, final List<Join> joins)
        {
            if (this.group != group)
            {
                this.group = group;
                for (Join eachJoin : joins)
                {
                    if (eachJoin.getTogs().contains(this))
                    {
                        for (TOG eachTog : eachJoin.getTogs())
                        {
                            eachTog.setGroup(group, joins);
                        }
                    }
                }
            }
        }

        /**
         * Shortest gap between the two boxes, 0 on any axis where they overlap. Example: this
         * right edge 120, other left edge 150, with vertical overlap, gives 30. Needs both
         * locations.
         */
        public double closestDistanceTo(TOG otherTog)
        {
            int thisLeft = location.x;
            int thisRight = location.x + getWidth();
            int thisTop = location.y;
            int thisBottom = location.y + getHeight();

            int thatLeft = otherTog.location.x;
            int thatRight = otherTog.location.x + otherTog.getWidth();
            int thatTop = otherTog.location.y;
            int thatBottom = otherTog.location.y + otherTog.getHeight();

            int deltaX;
            if(thisLeft > thatRight) {
                deltaX = thisLeft - thatRight;
            } else if(thisRight < thatLeft) {
                deltaX = thatLeft - thisRight;
            } else {
                deltaX = 0;
            }

            int deltaY;
            if(thisTop > thatBottom) {
                deltaY = thisTop - thatBottom;
            } else if(thisBottom < thatTop) {
                deltaY = thatTop - thisBottom;
            } else {
                deltaY = 0;
            }

            return Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
        }

        /**
         * Returns joins touching this table ordered by the other end's compareTo order, so
         * layoutChildrenRecursively visits neighbours in the same order as the top-level sort.
         */
        public List<Join> getJoins()
        {
            List<Join> result = new ArrayList<Join>();
            for (Join eachJoin : joins)
            {
                if (eachJoin.one.tog == this || eachJoin.many.tog == this)
                {
                    result.add(eachJoin);
                }
            }

            Collections.sort(result, new Comparator<Join>()
                    {
                        @Override
                        public int compare(final Join o1, final Join o2) {
                            // order by the sort order of the table on the other end of each join
                            TOG other1 = (o1.one.tog == TOG.this) ? o1.many.tog : o1.one.tog;
                            TOG other2 = (o2.one.tog == TOG.this) ? o2.many.tog : o2.one.tog;
                            return other1.compareTo(other2);
                        }
                   }
            );

            return result;
        }
    }

    /**
     * Stops any animation and empties both lists; the next paint runs arrangeTogs on whatever has
     * been added by then.
     */
    public void clear() {
        stopAnimate();

        togs.clear();
        joins.clear();
        didLayout = false;
        constantAnimation = false;
    }

    public boolean isAnimated() {
        return animated;
    }

    /**
     * firePropertyChange skips notification when old and new values are equal, so listeners hear
     * only real changes.
     */
    public void setAnimated(boolean animated) {
        boolean oldAnimated = this.animated;
        this.animated = animated;
        firePropertyChange("animated", oldAnimated, this.animated);
    }

    /**
     * true restarts the animation from zero velocities; false stops any running timer.
     */
    public void setConstantAnimation(boolean constantAnimation) {
        this.constantAnimation = constantAnimation;
        if (!this.constantAnimation) {
            stopAnimate();
        } else {
            animate();
        }
    }
}
