/*
 * Inflates the error screen and calls the delegate's onTry when its retry button is clicked.
 * newInstance is the only place the delegate is set, so it is the way to create this fragment.
 */
package ir.quavolin.android

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

class FragmentError : Fragment() {
    // reference to interface
    private var delegate: Interaction? = null

    interface Interaction {
        fun onTry()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.fragment_error, container, false)
        // The safe call makes a click do nothing when the fragment was built without newInstance
        // and so has no delegate.
        v.findViewById<View>(R.id.btnRetry).setOnClickListener { delegate?.onTry() }
        return v
    }

    companion object {
        fun newInstance(delegate: Interaction): FragmentError {
            val fragment = FragmentError()
            fragment.delegate = delegate
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
