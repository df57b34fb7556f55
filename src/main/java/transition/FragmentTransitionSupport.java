/*
 * Adapts the local Transition and TransitionSet types to the androidx FragmentTransitionImpl
 * hooks, so fragment transitions run on them. Most overrides receive the transition as Object and
 * cast it, so callers must pass those types, or null where a null check exists. Target handling
 * recurses through TransitionSet children. b passes views to leaf transitions that have no
 * targets. When a leaf's targets exactly match the shared list, q passes each non-shared view to b
 * and each shared view to Q. m and n combine up to three transitions into sets, and t registers a
 * listener whose d callback re-runs q on the enter, exit and shared transitions.
 */
package transition;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransitionImpl;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("RestrictedApi")
public class FragmentTransitionSupport extends FragmentTransitionImpl {

    /**
     * Recurses into each child of a TransitionSet, using h0 as the count and g0 to fetch each
     * child. A leaf passes every view of nonExistentViews to its b only when hasEmptyTargets is
     * false and getTargets is null or empty.
     */
    @Override
    public void b(Object transition, ArrayList<View> nonExistentViews) {

        Transition t2 = ((Transition) transition);
        if (t2==null) return;

        if (t2 instanceof TransitionSet) {
            TransitionSet set = ((TransitionSet) t2);
            int count = set.h0();
            for (int i = 0; i < count; i++) {
                b(set.g0(i), nonExistentViews);
            }
        }
        else if (!hasEmptyTargets(t2) && FragmentTransitionImpl.isNullOrEmpty(t2.getTargets()))
        {
            int numViews = nonExistentViews.size();
            for (int i = 0; i < numViews; i++) {
                View view = nonExistentViews.get(i);
                t2.b(view);
            }
        }
    }

    /**
     * Returns true as soon as any of z, A or B on the transition is non-empty, and false only when
     * all three are null or empty.
     */
    private static boolean hasEmptyTargets(Transition transition) {
        if (FragmentTransitionImpl.isNullOrEmpty(transition.z()) && FragmentTransitionImpl.isNullOrEmpty(transition.A()) &&
                FragmentTransitionImpl.isNullOrEmpty(transition.B())) {
            return  false;
        }
        return true;
    }

    @Override
    public void A(Object o, ArrayList<View> arrayList, ArrayList<View> arrayList2) {
        // The object is cast to TransitionSet, and its target list is replaced by arrayList2
        // before q compares those targets with arrayList.
        Transition n2 = (TransitionSet) o;
        if (n2 != null) {
            n2.getTargets().clear();
            n2.getTargets().addAll(arrayList2);
            this.q(n2, arrayList, arrayList2);
        }
    }

    @Override
    public Object B(Object object) {
        if (object == null) {
            return null;
        }
        // Wraps a non-null transition in a new one-child TransitionSet; null stays null.
        TransitionSet transitionSet = new TransitionSet();
        transitionSet.addTransition((Transition) object);
        return transitionSet;
    }

    @Override
    public void a(Object object, View object2) {
        if (object != null) {
            ((Transition) object).b(object2);
        }
    }
    @Override
    public void c(ViewGroup viewGroup, Object object) {
        TransitionManager.beginDelayedTransition(viewGroup, (Transition)object);
    }

    @Override
    public boolean e(Object object) {
        return object instanceof Transition;
    }

    @Override
    public Object g(Object object) {
        Object object2 = null;
        if (object != null) {
            object2 = ((Transition) object).clone();
        }
        return object2;
    }

    @Override
    public Object m(Object object, Object object2, Object object3) {
        Transition n2 = (Transition) object;
        Transition n3 = (Transition) object2;
        Transition n4 = (Transition) object3;
        // If both of the first two are non-null, they become a new set with m0(1). If only one is
        // non-null, that one is used, and if neither is, the result is null. A non-null third is
        // then added after that result in a new outer set; for example (a, null, c) returns set{a,
        // c}.
        if (n2 != null && n3 != null) {
            n2 = new TransitionSet().addTransition(n2).addTransition(n3).m0(1);
        } else if (n2 != null) {
        } else if (n3 != null) {
            n2 = n3;
        } else {
            n2 = null;
        }
        if (n4 != null) {
            object = new TransitionSet();
            if (n2 != null) {
                ((TransitionSet) object).addTransition(n2);
            }
            ((TransitionSet)object).addTransition(n4);
            return object;
        }
        return n2;
    }

    @Override
    public Object n(Object object, Object object2, Object object3) {
        // Collects whichever of the three are non-null, in order; with all three null it returns
        // an empty set, never null.
        TransitionSet s2 = new TransitionSet();
        if (object != null) {
            s2.addTransition((Transition)object);
        }
        if (object2 != null) {
            s2.addTransition((Transition)object2);
        }
        if (object3 != null) {
            s2.addTransition((Transition)object3);
        }
        return s2;
    }

    @Override
    public void p(Object object, View object2) {
        if (object != null) {
            ((Transition) object).Q(object2);
        }
    }

    @Override
    public void q(Object transition, ArrayList<View>sharedElements, ArrayList<View> nonSharedElements) {
        Transition t2 = ((Transition) transition);
        if (t2 instanceof TransitionSet) {
            TransitionSet set = ((TransitionSet) t2);
            int count = set.h0();
            for (int i = 0; i < count; i++) {
                q(set.g0(i), sharedElements, nonSharedElements);
            }
        }
        else
        if (!hasEmptyTargets(t2)) {
            List<View> touched= t2.getTargets();
            // Acts only when the leaf's targets have the same size as sharedElements and contain
            // all of them, for example targets {v1, v2} against shared {v2, v1}. A null
            // nonSharedElements counts as empty, so only the Q pass runs.
            if (touched.size()==sharedElements.size() && touched.containsAll(sharedElements))
            {
            int numViews = (nonSharedElements == null) ? 0 : nonSharedElements.size();
            for (int i = 0; i < numViews; i++) {
                View view = nonSharedElements.get(i);
                t2.b(view);
            }
            for (int i = sharedElements.size() - 1; i >= 0; i--) {
                View view = sharedElements.get(i);
                t2.Q(view);
            }
            }
        }
    }

    @Override
    public void r(Object transitionObj, final View view, final ArrayList<View> nonSharedElements) {
        ((Transition) transitionObj).a(new Transition.TransitionListener() {
            @Override
            public void a(Transition transition) {

            }

            @Override
            public void b(Transition transition) {

            }

            @Override
            public void c(Transition transition) {
                // Only callback c does any work: it passes this listener to P, hides the given
                // view with GONE, then makes every non-shared view VISIBLE.
                transition.P(this);
                view.setVisibility(View.GONE);
                int numViews = nonSharedElements.size();
                for (int i = 0; i < numViews; i++) {
                    View view = nonSharedElements.get(i);
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void d(Transition transition) {

            }

            @Override
            public void e(Transition transition) {

            }
        });
    }

    @Override
    public void t(Object transitionObj, final Object enterTransitionObj,  final ArrayList<View> enterTransitionViews, final Object exitTransitionObj,
                  final ArrayList<View> exitTransitionViews,
                  final Object sharedElementTransitionObj, final ArrayList<View> sharedElementsIn) {
        ((Transition) transitionObj).a(new TransitionListenerAdapter() {

            @Override
            public void c(Transition transition) {
                transition.P(this);
            }
            @Override
            public void d(Transition transition) {
                // Each non-null transition is re-run through q with its own view list as the
                // shared list and a null replacement list, so its views go only through Q and none
                // through b.
                if (enterTransitionObj != null) {
                    FragmentTransitionSupport.this.q(enterTransitionObj, enterTransitionViews, null);
                }
                if (exitTransitionObj != null) {
                    FragmentTransitionSupport.this.q(exitTransitionObj, exitTransitionViews, null);
                }
                if (sharedElementTransitionObj != null) {
                    FragmentTransitionSupport.this.q(sharedElementTransitionObj, sharedElementsIn, null);
                }
            }
        });
    }

    @Override
    public void u(Object transitionObj, final Rect epicenter) {
        if (transitionObj != null) {
            ((Transition) transitionObj).setEpicenterCallback(new Transition.EpicenterCallback() {
            });
        }
    }

    @Override
    public void v(Object object, View view) {
        if (view != null) {
            Transition n2 = (Transition) object;
            final Rect rect = new Rect();
            getBoundsOnScreen(view, rect);
            n2.setEpicenterCallback(new Transition.EpicenterCallback() {

            });
        }
    }

    @Override
    public void z(Object transition, View firstOutView, ArrayList<View> sharedViews) {
        // Rebuilds the set's targets from each shared view plus its child views (added by
        // bfsAddViewChildren), then firstOutView. firstOutView is also appended to the caller's
        // sharedViews list, which b then receives.
        TransitionSet set = ((TransitionSet) transition);
        List<View> views = set.getTargets();
        views.clear();
        int count = sharedViews.size();
        for (int i = 0; i < count; i++) {
            View view = sharedViews.get(i);
            FragmentTransitionImpl.bfsAddViewChildren(views, view);
        }
        views.add(firstOutView);
        sharedViews.add(firstOutView);
        b(set, sharedViews);
    }
}
