package app.ui.main;

import androidx.fragment.app.Fragment;

/**
 * Plain fragment base of the main screen (MainFragment); it adds no members.
 */
public class BaseFragment extends Fragment {
}
