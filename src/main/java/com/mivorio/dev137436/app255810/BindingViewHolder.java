/*
 * A RecyclerView holder built around a data binding: it passes itself into that binding and keeps
 * one Glide Request through the RequestHolder getter and setter.
 */
package com.mivorio.dev137436.app255810;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.request.Request;

import java.util.Set;

public final class BindingViewHolder extends RecyclerView.ViewHolder implements RequestHolder{

    /**
     * Starts as an empty ArraySet and is public, so callers add to it directly.
     */
    public Set<HolderListener> listeners = new android.support.v4.util.ArraySet<>();
    public final ViewDataBinding binding;
    /**
     * Null until setRequest is first called.
     */
    private Request request;

  public BindingViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
        // expose this holder to the binding as variable 48
        this.binding.setVariable(48, this);
    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public void setRequest(Request request) {
        this.request = request;
    }
}
